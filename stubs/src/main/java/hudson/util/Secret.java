/* Stand-in for Jenkins's hudson.util.Secret; it holds the text as it is, where Jenkins encrypts it. */
package hudson.util;

public final class Secret
{
    private final String value;

    private Secret(String value)
    {
        this.value = value;
    }

    public static Secret fromString(String data)
    {
        return new Secret(data);
    }

    public String getPlainText()
    {
        return value;
    }
}
