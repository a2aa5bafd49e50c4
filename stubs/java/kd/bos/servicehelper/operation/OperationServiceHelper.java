// Stand-in for the host platform: runs an operation registered in an entity's metadata (validators, plug-in events, the op's own work).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.operate.result.ValidateResultCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.stub.Host;

/**
 * Order: the plug-ins' onPreparePropertys; load the objects; every validator (any Error stops the
 * operation with an unsuccessful result carrying the messages); then, in one TX.required scope,
 * beginOperationTransaction and the op's own work; after that scope closes,
 * afterExecuteOperationTransaction. An exception from a plug-in or from the op's work rolls the
 * scope back and is returned as an unsuccessful result with the exception's message.
 * An op key with no metadata entry fails.
 */
public class OperationServiceHelper {

    /** {@code data} holds DynamicObjects or primary keys (which are loaded). */
    public static OperationResult executeOperate(String opKey, String entity, Object[] data, OperateOption option) {
        Host.start();
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();

        JSONObject op = Host.operation(entity, opKey);
        if (op == null) {
            return fail(result, "stand-in: entity '" + entity + "' has no operation '" + opKey + "'");
        }
        String type = op.getString("type") == null ? opKey.toLowerCase() : op.getString("type").toLowerCase();
        List<String> pluginClasses = names(op.getJSONArray("plugins"));
        List<String> validatorClasses = names(op.getJSONArray("validators"));
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entity);

        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String cls : pluginClasses) {
            AbstractOperationServicePlugIn p = newInstance(cls, AbstractOperationServicePlugIn.class);
            p.setOperationResult(result);
            p.setOption(opt);
            plugIns.add(p);
        }
        List<AbstractValidator> validators = new ArrayList<>();
        for (String cls : validatorClasses) {
            validators.add(newInstance(cls, AbstractValidator.class));
        }

        DynamicObject[] objs;
        try {
            // The field keys that plug-ins add to these args are never read back here, and load
            // below takes no field list. The platform instead loads only the prepared fields into
            // the objects that the operation passes on.
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.onPreparePropertys(prepare);
            }
            objs = load(data, mainType);
            if (!validate(validators, objs, entity, opKey, opt, result)) {
                return result;
            }
        } catch (RuntimeException e) {
            return fail(result, e);
        }

        TXHandle tx = TX.required("OperationServiceHelper." + entity + "." + opKey);
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, objs);
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.beginOperationTransaction(begin);
            }
            doWork(type, mainType, objs);
        } catch (RuntimeException e) {
            tx.markRollback();
            return fail(result, e);
        } finally {
            tx.close();
        }

        for (DynamicObject o : objs) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        try {
            AfterOperationArgs after = new AfterOperationArgs(opKey, objs);
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.afterExecuteOperationTransaction(after);
            }
        } catch (RuntimeException e) {
            return fail(result, e);
        }
        return result;
    }

    private static boolean validate(List<AbstractValidator> validators, DynamicObject[] objs, String entity, String opKey,
                                    OperateOption opt, OperationResult result) {
        ExtendedDataEntity[] ext = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ext[i] = new ExtendedDataEntity(objs[i], i);
        }
        ValidateResultCollection collection = result.getValidateResult();
        for (AbstractValidator v : validators) {
            v.setDataEntities(ext);
            v.setEntityKey(entity);
            v.setOperateKey(opKey);
            v.setOption(opt);
            v.validate();
            if (!v.getValidateResult().getAllErrorInfo().isEmpty()) {
                collection.addValidateError(v.getValidateResult());
            }
        }
        if (collection.isSuccess()) {
            return true;
        }
        StringBuilder msg = new StringBuilder();
        for (OperateErrorInfo info : collection.getAllErrorInfo()) {
            if (info.getLevel() == ErrorLevel.Warning) {
                continue;
            }
            if (msg.length() > 0) {
                msg.append('\n');
            }
            msg.append(info.getMessage());
        }
        result.setSuccess(false);
        result.setMessage(msg.toString());
        return false;
    }

    private static void doWork(String type, MainEntityType mainType, DynamicObject[] objs) {
        if (objs.length == 0) {
            return;
        }
        switch (type) {
            case "save":
                SaveServiceHelper.save(objs);
                break;
            case "delete": {
                Object[] pks = new Object[objs.length];
                for (int i = 0; i < objs.length; i++) {
                    pks[i] = objs[i].getPkValue();
                }
                DeleteServiceHelper.delete(mainType, pks);
                break;
            }
            case "disable":
                for (DynamicObject o : objs) {
                    o.set("enable", "0");
                }
                SaveServiceHelper.save(objs);
                break;
            // In this stub, any operation type other than save, delete and disable does no data
            // work. For example, an audit or submit leaves the stored rows as they were, whereas
            // the platform runs the work that belongs to that operation type.
            default:
                break;
        }
    }

    /** DynamicObjects are taken as they are; other values are primary keys, loaded in one call. Missing pks are dropped. */
    private static DynamicObject[] load(Object[] data, MainEntityType mainType) {
        if (data == null) {
            return new DynamicObject[0];
        }
        List<Object> pks = new ArrayList<>();
        for (Object d : data) {
            if (d != null && !(d instanceof DynamicObject)) {
                pks.add(d);
            }
        }
        Map<String, DynamicObject> loaded = new HashMap<>();
        if (!pks.isEmpty()) {
            for (DynamicObject o : BusinessDataServiceHelper.load(pks.toArray(), mainType)) {
                loaded.put(String.valueOf(o.getPkValue()), o);
            }
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (Object d : data) {
            if (d instanceof DynamicObject) {
                objs.add((DynamicObject) d);
            } else if (d != null && loaded.containsKey(String.valueOf(d))) {
                objs.add(loaded.get(String.valueOf(d)));
            }
        }
        return objs.toArray(new DynamicObject[0]);
    }

    private static List<String> names(JSONArray arr) {
        List<String> list = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                list.add(arr.getString(i));
            }
        }
        return list;
    }

    private static <T> T newInstance(String className, Class<T> base) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Class<?> c = Class.forName(className.trim(), true, cl == null ? OperationServiceHelper.class.getClassLoader() : cl);
            return base.cast(c.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("stand-in: cannot create " + base.getSimpleName() + " '" + className + "': " + e, e);
        }
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    private static OperationResult fail(OperationResult result, RuntimeException e) {
        String msg = e.getMessage();
        return fail(result, msg == null ? e.toString() : msg);
    }
}
