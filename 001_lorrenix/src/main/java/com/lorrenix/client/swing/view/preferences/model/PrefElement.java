/*
 * Preference-dialog element holding a key, label, widget type, context and a string value that
 * stays null unless a factory or caller sets it. The package-private constructor and static
 * factories fix type, key and label; only value and context can change afterwards.
 * ComboPrefElement adds the parallel label and value arrays.
 */
package com.lorrenix.client.swing.view.preferences.model;

/**
 * This class works as model for elements to be rendered in preferences dialog.
 *
 */
public class PrefElement {

	private String key;
	private String label;
	private PrefType type;
	private PrefContext context;
	private String value;
	
	PrefElement(String key, String label, PrefType type, PrefContext context) {
		this.key = key;
		this.label = label;
		this.type = type;
		this.context = context;
	}
	
	/**
	 * Rejects combos whose label and value arrays differ in length, so every label index maps to a
	 * value; a null array throws NullPointerException here.
	 */
	static final PrefElement createCombo(String key, String label, String[] valueLabels, String[] valueValues, PrefContext context){
		if(valueLabels.length != valueValues.length)
			throw new RuntimeException("Unable to initialize combobox for '"+key+"': value labels and values do not match! "+valueLabels.length+" vs "+valueValues.length);
		return new ComboPrefElement(key,label,valueLabels,valueValues,context);
	}
	
	/**
	 * defaultSelected is stored as given and is not checked against valueValues.
	 */
	static final PrefElement createCombo(String key, String label, String[] valueLabels, String[] valueValues, String defaultSelected, PrefContext context){
		PrefElement combo = createCombo(key, label, valueLabels, valueValues, context);
		combo.setValue(defaultSelected);
		return combo;
	}
	
	static final PrefElement createCheckbox(String key, String label, PrefContext context){
		return new PrefElement(key,label,PrefType.CHECKBOX, context);
	}
	

	/**
	 * The argument order is key, value, label, unlike createCombo's key, label.
	 */
	static final PrefElement createCheckbox(String key, String value, String label, PrefContext context){
		PrefElement prefElement = new PrefElement(key,label,PrefType.CHECKBOX, context);
		prefElement.setValue(value);
		return prefElement;
	}
	
	static final PrefElement createTextField(String key, String value, String label, PrefContext context){
		PrefElement prefElement = new PrefElement(key,label,PrefType.TEXTFIELD, context);
		prefElement.setValue(value);
		return prefElement;
	}
	
	static final PrefElement createPasswordField(String key, String value, String label, PrefContext context){
		PrefElement prefElement = new PrefElement(key,label,PrefType.PASSWORD, context);
		prefElement.setValue(value);
		return prefElement;
	}
	
	/**
	 * Hidden fields get an empty label and carry only a key and a value.
	 */
	static final PrefElement createHiddenField(String key, String value, PrefContext context){
		PrefElement prefElement = new PrefElement(key,"",PrefType.HIDDEN, context);
		prefElement.setValue(value);
		return prefElement;
	}
	
    /**
     * The only public factory; the element starts with a null value and can take any type,
     * including NETWORK_SETTING, which has no other factory.
     */
    public static PrefElement createCustomField( String key, String label,
            PrefContext context, PrefType type ) {
        return new PrefElement( key, label, type, context );
    }
	
	public String getLabel() {
		return label;
	}

	public PrefType getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public void setContext(PrefContext context) {
		this.context = context;
	}
	
	public PrefContext getContext(){
		return context;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PrefElement type=").append(type)
			.append(" key=").append(key)
			.append(" val=").append(value)
			.append(" context=").append(context)
			.append(" label=").append(label);
		return sb.toString(); 
	}
}
