// Stand-in for the host platform: a form view on the client.
package kd.bos.form;

public interface IFormView {

    void showForm(FormShowParameter parameter);
}
