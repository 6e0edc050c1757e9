/*
 * Stand-in for the host platform's metadata cache. Entity types are built from plain definition files on the
 * classpath, entity/<name>.json: {"tableId": n, "fields": {name: kind}, "entries": {key: {"tableId": n, "fields": {...}}}}.
 * A kind is text, bool, int, long, decimal, amount, qty or date; any other kind names the entity a basedata field
 * refers to. Every header and entry row has an implicit long "id"; every entry row an implicit int "seq".
 */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final String FOLDER = "entity";
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            type = build(entity);
            TYPES.put(entity, type);
        }
        return type;
    }

    /** Finds the entity and entry that own a table id, over every definition file. */
    public static TableDefine loadTableDefine(Long tableId) {
        for (String name : allEntityNames()) {
            MainEntityType type = getDataEntityType(name);
            if (tableId.equals(type.getTableId())) {
                return new TableDefine(tableId, name, name);
            }
            for (Object prop : type.getProperties()) {
                if (prop instanceof EntryProp && tableId.equals(((EntryProp) prop).getItemType().getTableId())) {
                    return new TableDefine(tableId, name, ((EntryProp) prop).getName());
                }
            }
        }
        throw new KDBizException("No table is defined with id " + tableId);
    }

    /** The names of every entity that has a definition file. */
    public static TreeSet<String> allEntityNames() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources(FOLDER);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        addName(names, f.getName());
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String entryName = entries.nextElement().getName();
                        if (entryName.startsWith(FOLDER + "/")) {
                            addName(names, entryName.substring(FOLDER.length() + 1));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new KDBizException("Cannot list entity definitions: " + e.getMessage());
        }
        return names;
    }

    private static void addName(TreeSet<String> names, String fileName) {
        if (fileName.endsWith(".json")) {
            names.add(fileName.substring(0, fileName.length() - 5));
        }
    }

    private static MainEntityType build(String entity) {
        JSONObject def;
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
                .getResourceAsStream(FOLDER + "/" + entity + ".json")) {
            if (in == null) {
                throw new KDBizException("Entity " + entity + " is not defined.");
            }
            def = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException("Cannot read entity " + entity + ": " + e.getMessage());
        }
        MainEntityType type = new MainEntityType(entity, def.getLong("tableId"));
        addFields(type, def.getJSONObject("fields"));
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject entryDef = entries.getJSONObject(key);
                DynamicObjectType itemType = new DynamicObjectType(key, entryDef.getLong("tableId"));
                itemType.addProperty(new DynamicProperty("seq", "int"));
                addFields(itemType, entryDef.getJSONObject("fields"));
                type.addProperty(new EntryProp(key, itemType));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long"));
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            String kind = fields.getString(name);
            switch (kind) {
                case "amount":
                    type.addProperty(new AmountProp(name));
                    break;
                case "qty":
                    type.addProperty(new QtyProp(name));
                    break;
                case "text":
                case "bool":
                case "int":
                case "long":
                case "decimal":
                case "date":
                    type.addProperty(new DynamicProperty(name, kind));
                    break;
                default:
                    type.addProperty(new BasedataProp(name, kind));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
