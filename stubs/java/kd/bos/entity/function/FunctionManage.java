// Stand-in for the host platform: the function library of formulas; the stand-in has no functions.
package kd.bos.entity.function;

public class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    public static FunctionManage get() {
        return INSTANCE;
    }
}
