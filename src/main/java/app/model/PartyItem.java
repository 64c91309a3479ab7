package app.model;

/**
 * One row of the parties list: a customer from main or a supplier from account.
 */
public class PartyItem {
    public int id;
    public String name, code, phone, phonecall, type, profile;
    public double salePrice, saleQty;
    public boolean show;
}
