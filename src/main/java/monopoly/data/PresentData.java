/*
 * One presents row, loaded at start into presentsTable by id.
 */
package monopoly.data;

public class PresentData {

    public int id;
    public int price;
}
