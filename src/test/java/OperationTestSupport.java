/*
 * Base class for the operation tests. Before each test it reloads the scenario into the store and
 * adds a log handler to OperationServiceHelper's logger, so each message it logs, nested
 * operations included, is kept for started to filter. After each test it removes the handler
 * again. The helpers run an operation on one bill, load a bill, change and save a stored bill, and
 * join a result's messages.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Loads the example's data before each test, runs operations as the host does and records the operations started. */
public abstract class OperationTestSupport {

    /**
     * JUnit 4 creates a new instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> started = new ArrayList<>();

    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            // Every message on that logger is kept; started picks out the operation starts by
            // prefix.
            started.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @Before
    public void loadData() throws IOException {
        // The path is resolved against the working directory, so tests have to run from the
        // project root.
        RunOperation.load("example/scenario.json");
        // The logger is shared and static, so the handler is added here and removed after each
        // test, which stops handlers from earlier tests from recording as well.
        Logger.getLogger(OperationServiceHelper.class.getName()).addHandler(handler);
    }

    @After
    public void stopRecording() {
        Logger.getLogger(OperationServiceHelper.class.getName()).removeHandler(handler);
    }

    /** Runs one operation on one stored bill; variables are name, value pairs of the option. */
    protected static OperationResult run(String entity, String operation, long id, String... variables) {
        OperateOption option = OperateOption.create();
        // Variables come as name, value pairs, e.g. run(entity, "audit", 400, "ignorewarn",
        // "true"); an odd count throws on the last name.
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        // The id is boxed to a Long in a one-element id array.
        return OperationServiceHelper.executeOperate(operation, entity, new Object[] {id}, option);
    }

    protected static DynamicObject bill(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Changes a stored bill. */
    protected static void edit(String entity, long id, Consumer<DynamicObject> change) {
        DynamicObject bill = bill(entity, id);
        change.accept(bill);
        // The changed bill is written back to the store, so later operations and loads work from
        // the edited data.
        MemoryStore.save(bill);
    }

    protected static String messages(OperationResult result) {
        // One "Level: message" line for each error or validation info, joined by newlines; a
        // result with none gives "".
        return result.getAllErrorOrValidateInfo().stream().map(info -> info.getLevel() + ": " + info.getMessage())
            .collect(Collectors.joining("\n"));
    }

    /** The operations started on this entity and key, as the runner logged them. */
    protected List<String> started(String entity, String operation) {
        // Keeps messages that begin "operation <entity> <operation> on ", so prop_manftech
        // donothing_finish does not match another entity or operation.
        return started.stream().filter(m -> m.startsWith("operation " + entity + " " + operation + " on "))
            .collect(Collectors.toList());
    }
}
