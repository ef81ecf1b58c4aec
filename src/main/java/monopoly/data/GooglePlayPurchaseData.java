/*
 * Row holder whose isConsume field DBManager.select fills from the query.
 */
package monopoly.data;

public class GooglePlayPurchaseData {

    public boolean isConsume;
}
