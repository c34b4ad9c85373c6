package app.linkage;

public class NamedEntry3 implements LabeledKey
{
    private String key;
    private String value;
    private String hint;
    private String tag;

    public NamedEntry3(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getTag()
    {
        return this.tag;
    }

    @Override
    public String getLabel()
    {
        return this.key;
    }

    public void setHint(String hint)
    {
        this.hint = hint;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public String getHint()
    {
        return this.hint;
    }

    @Override
    public String getKey()
    {
        return this.value;
    }
}
