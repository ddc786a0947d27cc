package drarano.cylocklite.account;

public class AccountRecord
{
    public long createdAt;
    public long updatedAt;
    public int version;
    public String name;
    public AccountRecord()
    {
        this.createdAt = 0;
        this.updatedAt = 0;
        this.version = 0;
        this.name = null;
    }
}
