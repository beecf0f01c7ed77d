/*
 * Gson model for one datapoint entry in a dynamic-data JSON reply, holding its datapoint number,
 * format, length, state and a Value whose JSON shape varies. Value is held as a
 * KnxJsonDynamicDataResponseItemValue. The nested ValueClassObject is the object shape a Value can
 * take, and the value deserializer builds it with a plain Gson as its final fallback.
 */
package ch.feller.common.communication.discovery.json.dynamic;

import com.google.gson.annotations.SerializedName;

public class KnxJsonDynamicDataResponseItem {
    /**
     * A key missing from the JSON leaves its field at the Java default: 0 for the ints and null
     * for format and value.
     */
    @SerializedName("Datapoint")
    int datapoint;

    @SerializedName("Format")
    String format;

    @SerializedName("Length")
    int length;

    @SerializedName("State")
    int state;

    @SerializedName("Value")
    // boolean, int, float, [float] or object
    KnxJsonDynamicDataResponseItemValue value;

    public int getDatapoint() {
        return datapoint;
    }

    public void setDatapoint(int datapoint) {
        this.datapoint = datapoint;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public KnxJsonDynamicDataResponseItemValue getValue() {
        return value;
    }

    public void setValue(KnxJsonDynamicDataResponseItemValue value) {
        this.value = value;
    }

    /**
     * Object form of a Value, read from the capitalized keys Code, Control, Scene and StepCode.
     * The serializer writes its own lowercase property names instead of these annotations.
     */
    public static class ValueClassObject {
        @SerializedName("Code")
        private boolean code;

        @SerializedName("Control")
        private boolean control;

        @SerializedName("Scene")
        private int scene;

        @SerializedName("StepCode")
        private int stepCode;

        public boolean getControl() {
            return control;
        }

        public void setControl(boolean control) {
            this.control = control;
        }

        public int getStepCode() {
            return stepCode;
        }

        public void setStepCode(int stepCode) {
            this.stepCode = stepCode;
        }

        public boolean getCode() {
            return code;
        }

        public void setCode(boolean code) {
            this.code = code;
        }

        public int getScene() {
            return scene;
        }

        public void setScene(int scene) {
            this.scene = scene;
        }
    }
}
