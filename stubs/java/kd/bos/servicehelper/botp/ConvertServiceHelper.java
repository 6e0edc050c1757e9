/*
 * Stand-in for the host platform's push (bill conversion) service, with one plain rule for every source/target
 * pair (the rule id is not used): each selected source bill gives one new target bill of the target entity;
 * header fields of the same name and a compatible kind are copied, except id, billno and billstatus; each row of
 * the source's "billentry" becomes a new row of the target's "billentry" with its same-named fields copied (not
 * id) and srcbillentity, srcbillid, srcbillentryid pointing at the source row (when the target row has them).
 * The push saves nothing. A selected source bill that is not stored makes the whole push fail with a message.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;

public class ConvertServiceHelper {

    private static final String ENTRY = "billentry";
    private static final Set<String> HEADER_SKIP = new HashSet<>(Arrays.asList("id", "billno", "billstatus"));
    private static final Set<String> ROW_SKIP = new HashSet<>(
            Arrays.asList("id", "srcbillentity", "srcbillid", "srcbillentryid"));
    private static final Set<String> NUMBER_KINDS = new HashSet<>(
            Arrays.asList("int", "long", "decimal", "amount", "qty"));

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        List<ListSelectedRow> rows = args.getSelectedRows();
        if (source == null || target == null || rows == null || rows.isEmpty()) {
            return fail(result, "Push needs a source entity, a target entity and selected source bills.");
        }
        MainEntityType targetType;
        try {
            EntityMetadataCache.getDataEntityType(source);
            targetType = EntityMetadataCache.getDataEntityType(target);
        } catch (KDBizException e) {
            return fail(result, e.getMessage());
        }
        List<DynamicObject> built = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            Object pk = row.getPrimaryKeyValue();
            DynamicObject src = pk == null ? null : Store.load(source, toLong(pk));
            if (src == null) {
                return fail(result, "Source bill " + pk + " of " + source + " does not exist; nothing was pushed to "
                        + target + ".");
            }
            built.add(convert(src, targetType));
        }
        for (DynamicObject bill : built) {
            result.addTargetDataObject(bill);
        }
        result.setMessage("Pushed " + built.size() + " bill(s) from " + source + " to " + target + ".");
        return result;
    }

    private static DynamicObject convert(DynamicObject src, MainEntityType targetType) {
        DynamicObject bill = new DynamicObject(targetType);
        copyFields(src, bill, HEADER_SKIP);
        if (src.containsProperty(ENTRY) && bill.containsProperty(ENTRY)) {
            String srcEntity = src.getDataEntityType().getName();
            long srcId = toLong(src.getPkValue());
            DynamicObjectCollection targetRows = bill.getDynamicObjectCollection(ENTRY);
            for (DynamicObject srcRow : src.getDynamicObjectCollection(ENTRY)) {
                DynamicObject row = targetRows.addNew();
                copyFields(srcRow, row, ROW_SKIP);
                setIfPresent(row, "srcbillentity", srcEntity);
                setIfPresent(row, "srcbillid", srcId);
                setIfPresent(row, "srcbillentryid", toLong(srcRow.getPkValue()));
            }
        }
        return bill;
    }

    /** Copies the target's fields (not entries) that the source has with a compatible kind. */
    private static void copyFields(DynamicObject from, DynamicObject to, Set<String> skip) {
        for (IDataEntityProperty p : to.getDataEntityType().getProperties()) {
            String name = p.getName();
            DynamicProperty toProp = (DynamicProperty) p;
            DynamicProperty fromProp = from.getDataEntityType().getProperty(name);
            if (skip.contains(name) || fromProp == null || toProp instanceof EntryProp
                    || fromProp instanceof EntryProp) {
                continue;
            }
            if (toProp instanceof BasedataProp || fromProp instanceof BasedataProp) {
                if (toProp instanceof BasedataProp && fromProp instanceof BasedataProp
                        && ((BasedataProp) toProp).getBaseEntityId().equals(((BasedataProp) fromProp).getBaseEntityId())) {
                    to.set(name, from.getRaw(name));
                }
            } else if (toProp.getKind().equals(fromProp.getKind())
                    || (NUMBER_KINDS.contains(toProp.getKind()) && NUMBER_KINDS.contains(fromProp.getKind()))) {
                to.set(name, from.get(name));
            }
        }
    }

    private static void setIfPresent(DynamicObject row, String name, Object value) {
        if (row.containsProperty(name)) {
            row.set(name, value);
        }
    }

    private static ConvertOperationResult fail(ConvertOperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    private static long toLong(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(String.valueOf(pk));
    }
}
