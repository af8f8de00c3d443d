package fr.ac6.mcu.ide.core.svd;

/**
 * Base of the SVD elements that have a name and a description.
 */
public abstract class AbstractSVDElement
{
	protected String name;
	protected String description;

	/**
	 * Name and description stay null until the setters run, so getName may return null.
	 */
	public AbstractSVDElement()
	{
	}

	public AbstractSVDElement(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
