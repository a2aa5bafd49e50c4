// Stand-in for the host platform: an unchecked exception that stops an operation and carries what to show the user.
package kd.bos.entity.operate.interaction;

public class KDInteractionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient InteractionContext interactionContext;

    public KDInteractionException(String message, InteractionContext interactionContext) {
        super(message);
        this.interactionContext = interactionContext;
    }

    /** The given message, or the context's simple message when the given one is empty. */
    @Override
    public String getMessage() {
        String m = super.getMessage();
        if ((m == null || m.isEmpty()) && interactionContext != null) {
            return interactionContext.getSimpleMessage();
        }
        return m;
    }
}
