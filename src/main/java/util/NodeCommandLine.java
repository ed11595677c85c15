package util;

/**
 * Builds the command line of a node process.
 */
public final class NodeCommandLine {

    private NodeCommandLine() {
    }

    /**
     * Returns the node executable followed by the given arguments.
     */
    public static String[] prepend(String executable, String[] arguments) {
        String[] command = new String[arguments.length + 1];
        command[0] = executable;
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        return command;
    }
}
