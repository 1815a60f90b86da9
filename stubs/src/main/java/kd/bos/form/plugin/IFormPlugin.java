// Stand-in for the platform's form plugin interface.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
