package xmlconfig;

public interface ResourceEntry {
}
