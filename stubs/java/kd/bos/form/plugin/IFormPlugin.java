// Stand-in for the host platform: a form plug-in (only used as a type here).
package kd.bos.form.plugin;

public interface IFormPlugin {
}
