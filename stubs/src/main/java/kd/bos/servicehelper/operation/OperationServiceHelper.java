/* Stand-in for the Cosmic platform class kd.bos.servicehelper.operation.OperationServiceHelper (not the real
 * platform). executeOperate is the host's operation run: the plug-ins named in the entity's metadata for the
 * operation -> onPreparePropertys -> onAddValidators -> each validator's validate() (an error drops that bill, a
 * warning too unless "ignorewarn", a fatal error the whole batch) -> beginOperationTransaction -> the operation's
 * own effect (a "push" operation converts and saves target bills, kd.bos.stub.Botp) -> the bill's write-back rules
 * for the operation (Botp) -> endOperationTransaction. An exception inside rolls the store back to where the
 * operation began. Metadata: "operations": {"save": ["plug-in class", …]} or {"audit": {"type": "audit", "plugins": […]}}. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.stub.Botp;
import kd.bos.stub.DataStore;

public class OperationServiceHelper {
    private static final String STATUS = "billstatus";

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            // A DynamicObject among the ids is taken as the bill itself and anything else is
            // loaded by its id, whereas the platform has a separate overload taking a
            // DynamicObject array for bills held in memory.
            if (id instanceof DynamicObject) {
                bills.add((DynamicObject) id);
            } else {
                bills.addAll(Arrays.asList(BusinessDataServiceHelper.load(new Object[]{id}, type)));
            }
        }
        return execute(operationKey, type, bills, option == null ? OperateOption.create() : option);
    }

    /** The operation's metadata: its type (the operation key by default) and plug-ins. */
    public static JSONObject getOperationConfig(MainEntityType type, String operationKey) {
        JSONObject operations = type.getConfig().getJSONObject("operations");
        Object op = operations == null ? null : operations.get(operationKey);
        JSONObject config = new JSONObject();
        if (op instanceof JSONArray) {
            config.put("plugins", op);
        } else if (op instanceof JSONObject) {
            config.putAll((JSONObject) op);
        }
        if (!config.containsKey("type")) {
            config.put("type", operationKey);
        }
        return config;
    }

    private static OperationResult execute(String operationKey, MainEntityType type, List<DynamicObject> bills, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject config = getOperationConfig(type, operationKey);
        String opType = config.getString("type");
        Object snapshot = DataStore.snapshot();
        try {
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            JSONArray names = config.getJSONArray("plugins");
            for (int i = 0; names != null && i < names.size(); i++) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(names.getString(i),
                        true, Thread.currentThread().getContextClassLoader()).newInstance();
                plugin.setOperationResult(result);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            addValidators.addValidator(new StatusValidator(opType));
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(prepare);
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onAddValidators(addValidators);
            }
            if ("save".equals(opType) || "submit".equals(opType)) {
                bills.forEach(DataStore::assignIds);
            }
            List<DynamicObject> valid = new ArrayList<>(bills);
            if (!"true".equalsIgnoreCase(option.getVariableValue("ignoreValidation", "false"))) {
                boolean ignoreWarn = "true".equalsIgnoreCase(option.getVariableValue("ignorewarn", "false"));
                for (AbstractValidator validator : addValidators.getValidators()) {
                    validate(validator, operationKey, type, valid, ignoreWarn, result);
                }
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(valid.toArray(new DynamicObject[0]));
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(begin);
            }
            DynamicObject[] done = begin.getDataEntities();
            effect(config, type, done);
            Botp.writeBack(operationKey, type, done);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(done);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(end);
            }
            for (DynamicObject bill : done) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
        } catch (RuntimeException | ReflectiveOperationException | LinkageError ex) {
            DataStore.restore(snapshot);
            result.getSuccessPkIds().clear();
            result.setMessage(ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
        return result;
    }

    private static void validate(AbstractValidator validator, String operationKey, MainEntityType type,
                                 List<DynamicObject> valid, boolean ignoreWarn, OperationResult result) {
        if (valid.isEmpty()) {
            return;
        }
        ExtendedDataEntity[] entities = new ExtendedDataEntity[valid.size()];
        for (int i = 0; i < entities.length; i++) {
            entities[i] = new ExtendedDataEntity(valid.get(i), i, 0);
        }
        validator.setDataEntities(entities);
        validator.setOperateKey(operationKey);
        validator.setEntityKey(type.getName());
        validator.validate();
        Set<Object> dropped = new HashSet<>();
        for (ValidationErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
            if (info.getLevel() == ErrorLevel.Warning && ignoreWarn) {
                continue;
            }
            result.addInfo(info);
            if (info.getLevel() == ErrorLevel.FatalError) {
                valid.clear();
            } else if (info.getLevel() != ErrorLevel.Info) {
                dropped.add(String.valueOf(info.getPkValue()));
            }
        }
        valid.removeIf(bill -> dropped.contains(String.valueOf(bill.getPkValue())));
    }

    private static void effect(JSONObject config, MainEntityType type, DynamicObject[] bills) throws ReflectiveOperationException {
        String opType = config.getString("type");
        // Only save, submit, audit, unaudit, unsubmit, push and delete have an effect here; any
        // other type, such as the platform's donothing, throws, and execute catches that, restores
        // the store and returns the message, whereas the platform also runs other operation types.
        switch (opType) {
            case "save":
                setStatusIfEmpty(bills);
                SaveServiceHelper.save(bills);
                break;
            case "submit":
                setStatus(bills, "B");
                break;
            case "audit":
                setStatus(bills, "C");
                break;
            case "unaudit":
            case "unsubmit":
                setStatus(bills, "A");
                break;
            case "push":
                DynamicObject[] targets = Botp.push(config, bills);
                setStatusIfEmpty(targets);
                SaveServiceHelper.save(targets);
                break;
            case "delete":
                for (DynamicObject bill : bills) {
                    DataStore.remove(type.getName(), bill.getPkValue());
                }
                break;
            default:
                throw new IllegalStateException("操作 " + opType + " 在实体 " + type.getName() + " 上不存在");
        }
    }

    private static void setStatusIfEmpty(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (bill.getString(STATUS) == null || bill.getString(STATUS).trim().isEmpty()) {
                bill.set(STATUS, "A");
            }
        }
    }

    /**
     * Submit, audit and their reverses only set billstatus and save here, whereas the platform's
     * audit also fills the bill's auditor and audit date fields.
     */
    private static void setStatus(DynamicObject[] bills, String status) {
        for (DynamicObject bill : bills) {
            bill.set(STATUS, status);
        }
        SaveServiceHelper.save(bills);
    }

    /** The platform's own status rule of an operation: submit a saved bill, audit a submitted one, unaudit an
     * audited one, delete a saved one, and no saving of an audited bill. */
    private static final class StatusValidator extends AbstractValidator {
        private final String opType;

        StatusValidator(String opType) {
            this.opType = opType;
        }

        @Override
        public void validate() {
            for (ExtendedDataEntity entity : dataEntities) {
                String status = entity.getDataEntity().getString(STATUS);
                status = status == null || status.trim().isEmpty() ? "A" : status;
                String allowed;
                switch (opType) {
                    case "save":
                        allowed = "AB";
                        break;
                    case "submit":
                    case "delete":
                        allowed = "A";
                        break;
                    case "audit":
                    case "unsubmit":
                        allowed = "B";
                        break;
                    case "unaudit":
                        allowed = "C";
                        break;
                    default:
                        continue;
                }
                if (!allowed.contains(status)) {
                    addErrorMessage(entity, String.format("单据状态为%s，不能执行%s操作。", status, opType));
                }
            }
        }
    }
}
