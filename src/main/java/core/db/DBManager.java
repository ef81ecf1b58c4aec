/*
 * Runs SQL on the database named by the db.url, db.user and db.password settings. Each call opens
 * its own JDBC connection and closes it, with the statement and result, before returning. Values
 * are always bound as parameters through prepare. select turns each row into a new object by
 * matching column labels to field names, and the user and purchase lookups build on it. An
 * SQLException or reflection failure comes back as an IllegalStateException carrying the SQL text.
 */
package core.db;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import monopoly.data.GooglePlayPurchaseData;
import monopoly.data.UserData;

/**
 * The game's database, reached with the db.* settings of server.properties.
 */
public class DBManager {

    private final Properties settings = loadSettings();

    public static Properties loadSettings() {
        Properties settings = new Properties();
        // The file is looked up at the classpath root, and each DBManager reads its own copy. An
        // IOException is rethrown unchecked.
        try (InputStream in = DBManager.class.getResourceAsStream("/server.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return settings;
    }

    private PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are 1-based: params[0] fills the first ?, params[1] the second.
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(settings.getProperty("db.url"), settings.getProperty("db.user"), settings.getProperty("db.password"));
    }

    /**
     * Serves any statement without a result set, such as UPDATE and DELETE, not only INSERT.
     */
    public void insert(String sql, Object... params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** A new type for each row, its fields set from the columns of the same names. */
    public <T> List<T> select(Class<T> type, String sql, Object... params) {
        List<T> rows = new ArrayList<T>();
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet result = statement.executeQuery()) {
            ResultSetMetaData columns = result.getMetaData();
            // Indexed by column number from 1 to the count, so slot 0 stays unused. A slot stays
            // null when no declared field has that column's label.
            Field[] fields = new Field[columns.getColumnCount() + 1];
            // Only fields declared on the type itself take part. Columns without a same-named
            // field are ignored, and fields without a column keep their initial value.
            for (Field field : type.getDeclaredFields()) {
                for (int i = 1; i < fields.length; i++) {
                    if (field.getName().equals(columns.getColumnLabel(i))) {
                        field.setAccessible(true);
                        fields[i] = field;
                    }
                }
            }
            while (result.next()) {
                // This needs a no-argument constructor. With Object.class there are no fields, so
                // each row becomes a bare Object and only the list size tells anything.
                T row = type.getDeclaredConstructor().newInstance();
                for (int i = 1; i < fields.length; i++) {
                    if (fields[i] != null)
                        fields[i].set(row, result.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new IllegalStateException(sql, e);
        }
        return rows;
    }

    public UserData getUserData(int uid) {
        return findUser("uid", uid);
    }

    public UserData getUserDataByLogin(String login) {
        return findUser("login", login);
    }

    private UserData findUser(String column, Object value) {
        // The column name is spliced into the SQL, but only the two fixed names above reach it.
        // The alias lets the photoUrl column fill the photo_url field.
        List<UserData> users = select(UserData.class, "SELECT *, photoUrl AS photo_url FROM user WHERE " + column + "=?", value);
        return users.isEmpty() ? null : users.get(0);
    }

    public GooglePlayPurchaseData getGooglePlayPurchaseInfo(String orderId) {
        List<GooglePlayPurchaseData> purchases = select(GooglePlayPurchaseData.class,
                "SELECT isConsume FROM googleplaypurchases WHERE orderId=? ORDER BY isConsume DESC LIMIT 1", orderId);
        return purchases.isEmpty() ? null : purchases.get(0);
    }
}
