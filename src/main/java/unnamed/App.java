package unnamed;

import io.reactivex.subjects.PublishSubject;
import kotlin.Triple;

/**
 * The in-memory session: the URL-encoded master password and key size of the open database, the
 * loaded categories, element catalog and entries, the entry on screen, and the stream of data
 * changes as (action, kind, id).
 */
public class App {
    private static final App instance = new App();

    private String password = null;
    private int keySize = 0;
    private CategoryList categoryList = null;
    private Catalog catalog = null;
    private PasswordEntryList entryList = null;
    private PasswordEntry currentEntry = null;
    private final PublishSubject<Triple<Integer, Integer, Integer>> changes = PublishSubject.create();

    public static App getInstance() {
        return instance;
    }

    /**
     * Forgets the password, so the session counts as locked; the loaded data stays until reset.
     */
    public static void lock() {
        instance.password = null;
    }

    /**
     * Locks the session and drops everything loaded from the database.
     */
    public static void reset() {
        lock();
        instance.keySize = 0;
        instance.categoryList = null;
        instance.catalog = null;
        instance.entryList = null;
        instance.currentEntry = null;
    }

    public boolean isUnlocked() {
        return password != null;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    public CategoryList getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(CategoryList categoryList) {
        this.categoryList = categoryList;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    public PasswordEntryList getEntryList() {
        return entryList;
    }

    public void setEntryList(PasswordEntryList entryList) {
        this.entryList = entryList;
    }

    public PasswordEntry getCurrentEntry() {
        return currentEntry;
    }

    public void setCurrentEntry(PasswordEntry currentEntry) {
        this.currentEntry = currentEntry;
    }

    public PublishSubject<Triple<Integer, Integer, Integer>> getChanges() {
        return changes;
    }

    /**
     * Action: 1 save, 2 delete, 3 archive, 4 unarchive, 5 category assignment, 6 copy, 7 merge.
     * Kind: 0 entry, 1 category, 2 element, 3 history, 5 merge.
     */
    public void notifyChange(int action, int kind, Integer id) {
        changes.onNext(new Triple<>(action, kind, id));
    }
}
