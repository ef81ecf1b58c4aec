package core.db;

/**
 * Builds a statement such as {@code UPDATE user SET name='a', photoUrl='b' WHERE uid=5}.
 * Callers escape their strings; null gives NULL and numbers stay unquoted.
 */
public class DBQueryData {

    private StringBuilder query = new StringBuilder();
    private boolean afterData;

    public DBQueryData clear() {
        query.setLength(0);
        afterData = false;
        return this;
    }

    /**
     * Appends raw SQL such as UPDATE user SET or WHERE. The addData call after it starts a new
     * list without a comma.
     */
    public DBQueryData addArgument(String argument) {
        append(argument);
        afterData = false;
        return this;
    }

    public DBQueryData addData(String column, Object value) {
        // Adds a comma only between consecutive pairs, giving name='a', photoUrl='b'.
        if (afterData)
            query.append(',');
        append(column + "=" + toSql(value));
        afterData = true;
        return this;
    }

    public String getData() {
        return query.toString();
    }

    private void append(String part) {
        if (query.length() > 0)
            query.append(' ');
        query.append(part);
    }

    private static String toSql(Object value) {
        if (value == null)
            return "NULL";
        if (value instanceof Number)
            return value.toString();
        // Any other type is quoted through toString, so true gives 'true'.
        return "'" + value + "'";
    }
}
