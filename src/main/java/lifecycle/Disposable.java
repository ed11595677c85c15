package lifecycle;

/**
 * Something that holds resources until dispose is called; ObjectModel disposes the modules that
 * implement it.
 */
public interface Disposable {
	void dispose();
}
