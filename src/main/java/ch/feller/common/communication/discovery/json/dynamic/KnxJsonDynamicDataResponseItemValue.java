/*
 * Tagged holder for one of the shapes a datapoint Value can take, with type recording which
 * constructor built it. The numeric constructors fill the int, float and double views together, so
 * any numeric getter returns a usable number. The boolean, array and object constructors leave
 * those numeric fields at zero. There are no setters, so each instance keeps the shape it was
 * built with.
 */
package ch.feller.common.communication.discovery.json.dynamic;

public class KnxJsonDynamicDataResponseItemValue {
    public enum ValueType {
        ValueTypeUnknown,
        ValueTypeBoolean,
        ValueTypeInt,
        ValueTypeFloat,
        ValueTypeDouble,
        ValueTypeFloatArray,
        ValueTypeValueClassObject
    }

    private boolean boolValue;
    private int intValue;
    private float floatValue;
    private double doubleValue;
    private float[] floatArrayValue;
    private KnxJsonDynamicDataResponseItem.ValueClassObject valueClassObject;
    /**
     * Every constructor sets this, and the serializer switches on it to choose the JSON shape. No
     * constructor here assigns ValueTypeUnknown.
     */
    private ValueType type;

    public KnxJsonDynamicDataResponseItemValue(boolean value) {
        boolValue = value;
        type = ValueType.ValueTypeBoolean;
    }

    public KnxJsonDynamicDataResponseItemValue(int value) {
        intValue = value;
        floatValue = value;
        doubleValue = value;
        type = ValueType.ValueTypeInt;
    }

    /**
     * The casts narrow. For example, 2.7 gives intValue 2 and floatValue 2.7f, while doubleValue
     * keeps 2.7.
     */
    public KnxJsonDynamicDataResponseItemValue(double value) {
        intValue = (int)value;
        floatValue = (float)value;
        doubleValue = value;
        type = ValueType.ValueTypeDouble;
    }

    public KnxJsonDynamicDataResponseItemValue(float value) {
        intValue = (int)value;
        floatValue = value;
        doubleValue = value;
        type = ValueType.ValueTypeFloat;
    }

    public KnxJsonDynamicDataResponseItemValue(float[] value) {
        floatArrayValue = value;
        type = ValueType.ValueTypeFloatArray;
    }

    public KnxJsonDynamicDataResponseItemValue(KnxJsonDynamicDataResponseItem.ValueClassObject value) {
        valueClassObject = value;
        type = ValueType.ValueTypeValueClassObject;
    }

    public boolean getBoolValue() {
        return boolValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public double getDoubleValue() {
        return doubleValue;
    }

    public float getFloatValue() {
        return floatValue;
    }

    public float[] getFloatArrayValue() {
        return floatArrayValue;
    }

    public KnxJsonDynamicDataResponseItem.ValueClassObject getValueClassObject() { return valueClassObject; }

    public ValueType getType() {
        return type;
    }

    @Override
    public String toString() {
        // The array and object cases are checked first because they leave the scalar fields at
        // their defaults. An array prints as its type and identity hash, not as its elements.
        if (floatArrayValue != null) return floatArrayValue.toString();
        if (valueClassObject != null) return valueClassObject.toString();

        // Scalar values print all four views. For example, the int 3 prints as false/3/3.0/3.0.
        return boolValue + "/" + intValue + "/" + floatValue + "/" + doubleValue;
    }
}
