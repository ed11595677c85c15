package handles;

public interface NodeHandle {
}
