// Stand-in for the host platform: a multi-language text value; the stand-in reads such fields as String, so it makes none.
package kd.bos.dataentity.entity;

public abstract class OrmLocaleValue {

    public abstract String getLocaleValue();
}
