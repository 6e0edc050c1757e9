package kd.scmc.sm.testkit;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.bos.context.RequestContext;
import kd.bos.stub.HostRunner;
import kd.bos.stub.Store;
import kd.scmc.sm.mservice.init.SmAppStarter;

/**
 * Puts a fixture (a DATA.json file under src/test/resources/fixtures) into an empty store and starts the app as the
 * host does, so each test begins from the same data.
 */
public final class Fixture {

    private Fixture() {
    }

    public static void load(String name) {
        Store.clear();
        RequestContext.get().setOrgId(0L);
        RequestContext.get().setCurrUserId(0L);
        try (InputStream in = Fixture.class.getResourceAsStream("/fixtures/" + name);
                Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            HostRunner.loadData(scanner.next());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        new SmAppStarter().start();
    }
}
