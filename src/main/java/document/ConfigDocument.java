package document;

public class ConfigDocument {
}
