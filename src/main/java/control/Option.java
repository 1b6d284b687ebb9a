/*
 * Holds an integer code with a name and a description, all set once by the constructor.
 */
package control;

public class Option
{
    protected int code;
    protected String name;
    protected String description;

    public Option(int code, String name, String description)
    {
        this.code = code;
        this.name = name;
        this.description = description;
    }
}
