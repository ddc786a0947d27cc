/*
 * Plain holder for one operation entry: an account id, an operation type code and optional extra
 * text.
 */
package drarano.cylocklite.account;

public class AccountRecord
{
    public long id;
    public long accountId;
    public int opType;
    public String extraData;
    public AccountRecord()
    {
        this.id = 0;
        this.accountId = 0;
        this.opType = 0;
        this.extraData = null;
    }
}
