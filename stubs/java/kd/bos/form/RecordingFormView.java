// Stand-in for the host platform: a form view with no client; showForm records the parameter for the caller to inspect.
package kd.bos.form;

public class RecordingFormView implements IFormView {

    private FormShowParameter lastShown;

    @Override
    public void showForm(FormShowParameter parameter) {
        this.lastShown = parameter;
    }

    /** The parameter of the last showForm call, or null. */
    public FormShowParameter getLastShown() {
        return lastShown;
    }
}
