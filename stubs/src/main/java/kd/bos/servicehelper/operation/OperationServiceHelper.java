// Stand-in for the kd.bos host platform's operation runner: runs the plugins that
// opplugins.properties binds to entity.operation, in the host's order of events, around the
// built-in action, in a transaction over the in-memory store.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OperationServiceHelper {

    private static final Log logger = LogFactory.getLog(OperationServiceHelper.class);

    private static final Properties BINDINGS = new Properties();

    static {
        try (Reader reader = new InputStreamReader(
            OperationServiceHelper.class.getClassLoader().getResourceAsStream("opplugins.properties"),
            StandardCharsets.UTF_8)) {
            BINDINGS.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one operation on bills, or on the stored bills with these pks. */
    public static OperationResult executeOperate(String operateKey, String entityName, Object[] dataEntities,
        OperateOption option) {
        if (option == null) {
            option = OperateOption.create();
        }
        if (!option.containsVariable("operatekey")) {
            option.setVariableValue("operatekey", operateKey);
        }
        List<ExtendedDataEntity> selectedRows = new ArrayList<>();
        List<Object> pks = new ArrayList<>();
        for (Object data : dataEntities) {
            DynamicObject bill = data instanceof DynamicObject ? (DynamicObject)data
                : BusinessDataServiceHelper.loadSingle(data, entityName);
            if (bill != null) {
                selectedRows.add(new ExtendedDataEntity(bill, selectedRows.size()));
                pks.add(bill.getPkValue());
            }
        }
        logger.info("operation " + entityName + " " + operateKey + " on " + pks + ", option " + option.getVariables());

        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        String classes = BINDINGS.getProperty(entityName + "." + operateKey, "");
        for (String className : classes.split(",")) {
            if (!className.trim().isEmpty()) {
                AbstractOperationServicePlugIn plugin = newInstance(className.trim());
                plugin.init(new DynamicObjectType(entityName), option, result);
                plugins.add(plugin);
            }
        }

        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));
        plugins.forEach(plugin -> plugin.onAddValidators(addValidators));
        ExtendedDataEntity[] validated = selectedRows.toArray(new ExtendedDataEntity[0]);
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.init(validated, operateKey, option, result);
            validator.validate();
        }
        boolean unconfirmed = result.getAllErrorOrValidateInfo().stream().anyMatch(info -> info.getLevel() == ErrorLevel.Warning)
            && !"true".equals(option.getVariableValue("ignorewarn"));
        if (!result.isSuccess() || unconfirmed) {
            result.setSuccess(false);
            return result;
        }

        Map<String, Map<String, DynamicObject>> snapshot = null;
        try {
            plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(operateKey, selectedRows)));
            snapshot = MemoryStore.snapshot();
            plugins.forEach(plugin -> plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, selectedRows)));
            execute(operateKey, entityName, selectedRows);
            plugins.forEach(plugin -> plugin.endOperationTransaction(new EndOperationTransactionArgs(operateKey, selectedRows)));
        } catch (RuntimeException e) {
            logger.info("operation " + entityName + " " + operateKey + " rolled back", e);
            if (snapshot != null) {
                // Restoring the snapshot puts back the whole store as it was when the snapshot was
                // taken, so it also undoes any other writes made since then, not only this
                // operation's own writes as a database rollback would.
                MemoryStore.restore(snapshot);
            }
            addError(result, e);
            return result;
        }
        try {
            plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operateKey, selectedRows)));
        } catch (RuntimeException e) {
            logger.info("operation " + entityName + " " + operateKey + " failed after its transaction", e);
            addError(result, e);
        }
        return result;
    }

    /** The built-in action of the operation; any other key does nothing. */
    private static void execute(String operateKey, String entityName, List<ExtendedDataEntity> selectedRows) {
        for (ExtendedDataEntity row : selectedRows) {
            DynamicObject bill = row.getDataEntity();
            switch (operateKey) {
                case "submit":
                    bill.set("billstatus", "B");
                    // fall through: a submitted bill is stored as it is
                case "save":
                    SaveServiceHelper.save(new DynamicObject[] {bill});
                    break;
                case "audit":
                case "unaudit":
                    // Audit stores C and unaudit stores A, the platform's audited and saved
                    // statuses; only billstatus of the stored bill changes.
                    String status = "audit".equals(operateKey) ? "C" : "A";
                    bill.set("billstatus", status);
                    DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entityName);
                    if (stored != null) {
                        stored.set("billstatus", status);
                        MemoryStore.save(stored);
                    }
                    break;
                case "delete":
                    MemoryStore.remove(entityName, bill.getPkValue());
                    break;
                default:
                    break;
            }
        }
    }

    private static AbstractOperationServicePlugIn newInstance(String className) {
        try {
            return (AbstractOperationServicePlugIn)Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plugin " + className, e);
        }
    }

    private static void addError(OperationResult result, RuntimeException e) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setTitle(e.getClass().getSimpleName());
        error.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        error.setLevel(ErrorLevel.Error);
        result.addErrorInfo(error);
    }
}
