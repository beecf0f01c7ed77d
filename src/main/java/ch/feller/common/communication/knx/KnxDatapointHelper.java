/*
 * Converts between KNX datapoint values and the app's switch actions, in both directions.
 * actionsForDatapoints finds the block of datapoints each one belongs to (the block layout differs
 * for V2 gateways) and looks up the switch for that block through ApplicationDataService. It then
 * merges every datapoint of one switch into a single Action, filling fields chosen by the switch
 * type. datapointsForAction turns an action's command into one or more KnxDataPoint objects to
 * send, and updates the action's target value to match what is sent. Colors travel as hue,
 * saturation and value bytes packed into the target value and are converted through Android's
 * Color class.
 */
package ch.feller.common.communication.knx;

import android.graphics.Color;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponseItem;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponseItemValue;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Switch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Translates KNX data points to internal data structures (and vice versa).
 * A datapoint consists of the datapoint number, its format (datatype) and its length.
 */
public class KnxDatapointHelper {

	/**
	 * Converts the datapoints to a list of actions. A datapoint represents the state or control of one
	 * object's property, and so multiple datapoints may represent one action.
	 * @param datapoints datapoints to be converted
	 * @param gateway currently active gateway
	 * @param isReadObject whether the actions are to be used for a read object (or, otherwise, for a write object)
	 * @return list of actions
	 */
	public static List<Action> actionsForDatapoints(final List<KnxDataPoint> datapoints, final Gateway gateway, final boolean isReadObject) {

		// One action per switch is kept here, in the order each switch is first seen.
		List<Action> result = new ArrayList<Action>();
		// Caches switches by their first datapoint so each block is looked up once per call;
		// misses are not cached, so an unknown block is looked up again for each of its
		// datapoints.
		Map<Integer, Switch> switchesByIndex = new HashMap<>();

		for (KnxDataPoint dp : datapoints) {

			int datapoint = dp.datapoint;
			KnxJsonDynamicDataResponseItemValue value = dp.value;

			int groupAddressIndex;

			//first datapoint of the switch the datapoint belongs to
			if (gateway.isV2()) {
				// Maps a datapoint to the first datapoint of its six-wide block, with the
				// alignment shifting by one for each 73 datapoints past 14. Example: 23 gives 23 -
				// (21 % 6) = 20, and 90 gives 90 - ((90 - 2 - 1) % 6) = 87.
				groupAddressIndex = datapoint - (datapoint - 2 - (datapoint - 14) / 73) % 6;
			} else {
				// Blocks of six start at 1, 7, 13 and so on; e.g. datapoint 9 gives 9 - (8 % 6) =
				// 7.
				groupAddressIndex = datapoint - (datapoint - 1) % 6;
			}
			Switch sw = switchesByIndex.get(groupAddressIndex);
			if (sw == null) {
				//look up the switch by gateway and address
				sw = ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, groupAddressIndex + "");
				if (sw != null) {
					switchesByIndex.put(groupAddressIndex, sw);
				}
			}

			Action action;
			if (sw != null) {

				action = null;
				// Matching by switch id merges every datapoint of one switch into the same action.
				for (Action existingAction : result) {
					if (existingAction.getActionObject().getId() == sw.getId()) {
						action = existingAction;
						break;
					}
				}

				if (action == null) {
					action = new Action(sw, -1);
					if (isReadObject) {
						//start from the switch's current state
						action.setTargetValue(sw.getTargetValue());
						action.setTargetValue2(sw.getTargetValue2());
						action.setPosition(sw.getPosition());
					}
					// 1000 is the command that datapointsForAction treats as sending the stored
					// target values.
					action.setCommand(1000);
					result.add(action);
				}
				action.setDateReceived(System.currentTimeMillis());

				int type = sw.getType();
				// These flags keep each type from reading a value member that its datapoint format
				// does not fill.
				boolean valueObject = value.getValueClassObject() != null;
				boolean noFloatArray = value.getFloatArrayValue() == null;

				switch (type) {
				case 1:
					// Read objects report status one datapoint after the control datapoint, hence
					// the +1 offset.
					if (datapoint == groupAddressIndex + (isReadObject ? 1 : 0) && noFloatArray) {
						if (value.getBoolValue()) {
							action.setTargetValue(1);
						} else {
							action.setTargetValue(value.getFloatValue());
						}
					}
					break;
				case 2:
					if (datapoint == groupAddressIndex + (isReadObject ? 1 : 0) && noFloatArray) {
						if (value.getBoolValue()) {
							action.setTargetValue(1);
						} else {
							action.setTargetValue(value.getFloatValue());
						}
					}
					break;
				case 3:
					// After the shift the match is at block offset 2 (3 for read objects); the
					// byte is scaled to 0–1, e.g. 128 becomes about 0.502.
					datapoint -= 2;
					if (datapoint == groupAddressIndex + (isReadObject ? 1 : 0) && noFloatArray) {
						if (value.getBoolValue()) {
							action.setTargetValue(1);
						} else {
							action.setTargetValue(value.getFloatValue() / 255);
						}
					}
					break;
				case 4:
					float r = 0, g = 0, b = 0;
					if (!sw.needsMultipleCommandsToSend()) {
						//one datapoint carries all three color components
						if (isReadObject) {
							// For read objects the single color datapoint sits one past the block
							// start.
							datapoint--;
						}
						if (datapoint == groupAddressIndex && !noFloatArray) {
							float[] rgb = value.getFloatArrayValue();
							// With fewer than three entries r, g and b stay 0 and the black branch
							// below applies.
							if (rgb.length >= 3) {
								r = rgb[0];
								g = rgb[1];
								b = rgb[2];
							}
						}
					} else {
						//separate datapoints for red, green and blue

						//getting the color that the device is already operational on
						int rgbColor = (int)action.getTargetValue();
						//this for the Android Color class understanding
						int rgba = Color.HSVToColor(new float[] {(rgbColor >> 16)/255f*360, ((rgbColor >> 8) & 255)/255f, (rgbColor & 255)/255f});
						//from the color we get its RGB components
						r = Color.red(rgba);
						g = Color.green(rgba);
						b = Color.blue(rgba);

						// Components not carried by this datapoint keep the values decoded from
						// the current target. Red is at block offset 0, green at 1 and blue, after
						// the shift by 2, at 2, each 3 higher for read objects.
						if (datapoint == groupAddressIndex + (isReadObject?3:0) && noFloatArray) {
							value.getFloatValue();
							r = value.getFloatValue();
						}
						if (datapoint == groupAddressIndex + 1 + (isReadObject?3:0) && noFloatArray) {
							value.getFloatValue();
							g = value.getFloatValue();
						}
						datapoint -= 2;
						if (datapoint == groupAddressIndex + (isReadObject?3:0) && noFloatArray) {
							value.getFloatValue();
							b = value.getFloatValue();
						}
					}
					int rgbColor = Color.rgb((int)r, (int)g, (int)b);
					float[] hsv = new float[] {0, 0, 1};
					// colorToHSV overwrites all three entries of hsv.
					Color.colorToHSV(rgbColor, hsv);
					if (hsv[2] > 0) {
						//from the RGB color we compute its HSV, including brightness
						int hue = (int)(hsv[0]*255/360);
						int saturation = (int)(hsv[1]*255);
						int value2 = (int)(hsv[2]*255);

						//and we save them to the target value (as one I32)
						action.setTargetValue((hue<<16) | (saturation<<8) | value2);
					} else {
						//when we receive (0,0,0), keep the hue and saturation of the switch with brightness 0
						action.setTargetValue((int)sw.getTargetValue() & 0xFFFF00);
					}
					// targetValue2 comes from the switch, so a color datapoint never changes it.
					action.setTargetValue2(sw.getTargetValue2());
					break;
				case 5:
					// Position and target come from offset 2 and the second value from offset 3,
					// each 2 higher for read objects, both scaled from 0–255 to 0–1.
					if (datapoint == groupAddressIndex + 2 + (isReadObject?2:0)) {
						float status = value.getFloatValue()/255;
						action.setPosition(status);
						action.setTargetValue(status);
					} else {
						if (datapoint == groupAddressIndex + 3 + (isReadObject?2:0)) {
							action.setTargetValue2(value.getFloatValue()/255);
						}
					}
					break;
				case 6:
					// Offset 2, or 3 for read objects, gives the position, scaled from 0–255 to
					// 0–1.
					if (datapoint == groupAddressIndex + 2 + (isReadObject?1:0)) {
						float displayed = value.getFloatValue()/255;
						action.setPosition(displayed);
						action.setTargetValue(displayed);
					}
					break;
				case 7:
					// Scene datapoints carry a structured value: control becomes 1 or 0 in the
					// target and the scene number goes to targetValue2.
					if (datapoint == groupAddressIndex && valueObject) {
						boolean control = value.getValueClassObject() != null && value.getValueClassObject().getControl();
						int scene = value.getValueClassObject() != null ? value.getValueClassObject().getScene() : 0;
						action.setTargetValue(control ? 1 : 0);
						action.setTargetValue2(scene);
					}
					break;
				case 8:
					if (datapoint == groupAddressIndex) {
						// Only the block's first datapoint is used, and its double value is stored
						// unscaled.
						action.setPosition(value.getDoubleValue());
					}
					break;
				case 9:
					if (datapoint == groupAddressIndex + (isReadObject?1:0) && valueObject) {
						boolean controlReceived = false;
						boolean codeReceived = false;
						if (value.getValueClassObject() != null) {
							controlReceived = value.getValueClassObject().getControl();
							codeReceived = value.getValueClassObject().getCode();
						}
						float position = 0;
						// Without control the position is 0.5; with control the code bit gives 1
						// or 0, the same values commands 9000, 1 and 2 set in datapointsForAction.
						if (controlReceived) {
							position = codeReceived ? 1 : 0;
						} else {
							position = 0.5f;
						}
						action.setTargetValue(position);
					}
					break;
				case 10:
					// Offsets 0, 1 and 3 (each +1 for read objects) fill displayed value, position
					// and targetValue2; the last takes the first array entry when an array is
					// present.
					if (datapoint == groupAddressIndex + (isReadObject?1:0)) {
						action.setDisplayedValue(value.getFloatValue());
					} else {
						if (datapoint == groupAddressIndex + 1 + (isReadObject?1:0)) {
							action.setPosition(value.getFloatValue());
						} else {
							if (datapoint == groupAddressIndex + 3 + (isReadObject?1:0)) {
								action.setTargetValue2((int)(value.getFloatArrayValue() != null ? value.getFloatArrayValue()[0] : value.getFloatValue()));
							}
						}
					}
					break;
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					// Types 11 to 15 read only the block's first datapoint, with no read-object
					// offset.
					if (datapoint == groupAddressIndex) {
						if (value.getBoolValue()) {
							action.setTargetValue(1);
						} else {
							action.setTargetValue(value.getFloatValue());
						}
					}
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Converts an action to a list of datapoints, this is used when sending the action to the Gateway
	 *
	 * @param action action to be converted to datapoints
	 * @return list of data points for the action, with single or multiple instance as necessary
	 */
	public static List<KnxDataPoint> datapointsForAction(Action action) {

		Switch sw = action.getActionObject();
		int type = sw.getType();
		// Throws NumberFormatException if the address is not a decimal integer; every offset below
		// is added to this number.
		int groupAddressIndex = Integer.valueOf(sw.getAddress());
		List<KnxDataPoint> result = new ArrayList<KnxDataPoint>();

		int command = action.getCommand();
		// For types other than 10, command 2004 is sent as a value update via 1000; type 10 keeps
		// 2004 for its mode handling.
		if (command == 2004 && sw.getType() != 10) {
			command = 1000;
		}

		// Negative commands yield an empty list.
		if (command > -1) {

			//toggle depending on the current state of the switch
			if (command == 3) {
				// Toggle reads the switch's stored state, not the action's: a stored 0.3 gives
				// command 2, which sends false.
				if (sw.getTargetValue() > 0) {
					command = 2;
				} else {
					command = 1;
				}
			}

			switch (type) {

			case 1:
			case 2:
				// 1000 picks on or off from the action's target: exactly 0 means off, anything
				// else on. Commands other than 1, 2 and 1000 add nothing.
				if (command == 1000) {
					if (action.getTargetValue() == 0) {
						command = 2;
					} else {
						command = 1;
					}
				}
				if (command == 1) {
					// The action's target is set to what is sent so it reflects the new state.
					action.setTargetValue(1);
					result.add(new KnxDataPoint(groupAddressIndex, "DPT1", 1, true));
				} else if (command == 2) {
					action.setTargetValue(0);
					result.add(new KnxDataPoint(groupAddressIndex, "DPT1", 1, false));
				}
				break;

			case 3:
				if (command == 1) {
					action.setTargetValue(1);
					result.add(new KnxDataPoint(groupAddressIndex, "DPT1", 1, true));
				} else if (command == 2) {
					action.setTargetValue(0);
					result.add(new KnxDataPoint(groupAddressIndex, "DPT1", 1, false));
				} else if (command == 5) {
					// Commands 5, 6 and 0 send a structured step object to offset 1, with
					// valuesQuery carrying the same fields as text.
					KnxJsonDynamicDataResponseItem.ValueClassObject commandObj = new KnxJsonDynamicDataResponseItem.ValueClassObject();
					commandObj.setControl(true);
					commandObj.setStepCode(1);
					KnxDataPoint dp = new KnxDataPoint(groupAddressIndex+1, "DPT3", 1, commandObj);
					dp.valuesQuery = "Control=true&StepCode=1";
					result.add(dp);
				} else if (command == 6) {
					KnxJsonDynamicDataResponseItem.ValueClassObject commandObj = new KnxJsonDynamicDataResponseItem.ValueClassObject();
					commandObj.setControl(false);
					commandObj.setStepCode(1);
					KnxDataPoint dp = new KnxDataPoint(groupAddressIndex+1, "DPT3", 1, commandObj);
					dp.valuesQuery = "Control=false&StepCode=1";
					result.add(dp);
				} else if (command == 0) {
					KnxJsonDynamicDataResponseItem.ValueClassObject commandObj = new KnxJsonDynamicDataResponseItem.ValueClassObject();
					commandObj.setControl(false);
					commandObj.setStepCode(0);
					KnxDataPoint dp = new KnxDataPoint(groupAddressIndex+1, "DPT3", 1, commandObj);
					dp.valuesQuery = "Control=false&StepCode=0";
					result.add(dp);
				} else if (command == 1000) {
					// A target in 0–1 is scaled and truncated to a byte, e.g. 0.5 gives 127, sent
					// at offset 2.
					int status = (int)(action.getTargetValue()*255.0);
					result.add(new KnxDataPoint(groupAddressIndex+2, "DPT5", 1, status));
				}
				break;

			case 5:
			case 6:
				// 257 and 258 write false and true at offset 0, 261 and 262 at offset 1; only the
				// first two update the action's target.
				if (command == 257) {
					action.setTargetValue(0);
					result.add(new KnxDataPoint(groupAddressIndex, "DPT1", 1, false));
				} else if (command == 258) {
					action.setTargetValue(1);
					result.add(new KnxDataPoint(groupAddressIndex, "DPT1", 1, true));
				} else if (command == 261) {
					result.add(new KnxDataPoint(groupAddressIndex+1, "DPT1", 1, false));
				} else if (command == 262) {
					result.add(new KnxDataPoint(groupAddressIndex+1, "DPT1", 1, true));
				} else if (command == 1000) {
					// Float.MAX_VALUE marks a value not to send; the second value at offset 3 is
					// sent only for type 5.
					if (action.getTargetValue() != Float.MAX_VALUE) {
						int status = (int)(action.getTargetValue()*255);
						result.add(new KnxDataPoint(groupAddressIndex+2, "DPT5", 1, status));
					}
					if (action.getTargetValue2() != Float.MAX_VALUE && type == 5) {
						int angularstatus = (int)(action.getTargetValue2()*255);
						result.add(new KnxDataPoint(groupAddressIndex+3, "DPT5", 1, angularstatus));
					}
				}
				break;

			case 9:
				// Commands 2, 1 and 9000 set targets 0, 1 and 0.5, the values actionsForDatapoints
				// decodes for these objects.
				if (command == 2) {
					action.setTargetValue(0);
					KnxJsonDynamicDataResponseItem.ValueClassObject commandObj = new KnxJsonDynamicDataResponseItem.ValueClassObject();
					commandObj.setControl(true);
					commandObj.setCode(false);
					KnxDataPoint dp = new KnxDataPoint(groupAddressIndex, "DPT2", 1, commandObj);
					dp.valuesQuery = "Control=true&Value=false";
					result.add(dp);
				} else if (command == 1) {
					action.setTargetValue(1);
					KnxJsonDynamicDataResponseItem.ValueClassObject commandObj = new KnxJsonDynamicDataResponseItem.ValueClassObject();
					commandObj.setControl(true);
					commandObj.setCode(true);
					KnxDataPoint dp = new KnxDataPoint(groupAddressIndex, "DPT2", 1, commandObj);
					dp.valuesQuery = "Control=true&Value=true";
					result.add(dp);
				} else if (command == 9000) {
					action.setTargetValue(0.5f);
					KnxJsonDynamicDataResponseItem.ValueClassObject commandObj = new KnxJsonDynamicDataResponseItem.ValueClassObject();
					commandObj.setControl(false);
					commandObj.setCode(true);
					KnxDataPoint dp = new KnxDataPoint(groupAddressIndex, "DPT2", 1, commandObj);
					dp.valuesQuery = "Control=false&Value=true";
					result.add(dp);
				}
				break;

			case 4:
				// Commands 1, 2 and 3000 start from the switch's stored color and change only
				// brightness; any other command sends the action's own packed color.
				int color = (int)((command == 2 || command == 1 || command == 3000) ? sw.getTargetValue() : action.getTargetValue());
				int R = (color >> 16);
				int G = ((color >> 8) & 255);
				int B = (color & 255);
				// Unpacks hue, saturation and value bytes; hue is rescaled to degrees, e.g. byte
				// 85 gives 120.
				float h = (R / 255f)*360;
				float s = (G / 255f);
				float v = (B / 255f);
				boolean colorChanged = false;

				if (command == 2) {
					colorChanged = true;
					v = 0;
				} else if (command == 1) {
					colorChanged = true;
					v = 1;
				} else if (command == 3000) {
					colorChanged = true;
					// For 3000 the action's target is read as the brightness itself before being
					// replaced by the repacked color.
					v = action.getTargetValue();
				}

				if (colorChanged) {
					//I32 value to manage h,s and v
					action.setTargetValue((int)(h*255/360)<<16 | ((int)(s*255))<<8 | ((int)(v*255)));
				}

				//this for the Android Color class understanding
				int rgb = Color.HSVToColor(new float[] {h, s, v});
				// HSVToColor returns an opaque color, so the hex string has eight digits and
				// dropping two leaves RRGGBB, e.g. 0xFFFF0000 gives "ff0000".
				String hex = Integer.toHexString(rgb).substring(2);

				//from the color we need its RGB components
				if (!sw.needsMultipleCommandsToSend()) {
					//one raw datapoint with r,g,b
					KnxDataPoint dp = new KnxDataPoint(groupAddressIndex, "RAW", 3, new float[] {Color.red(rgb), Color.green(rgb), Color.blue(rgb)});
					dp.valuesQuery = "Value=0x"+hex;
					result.add(dp);
				} else {
					//three separate datapoints r,g,b
					int r = Color.red(rgb);
					int g = Color.green(rgb);
					int b = Color.blue(rgb);
					// Red, green and blue go to offsets 0, 1 and 2, where actionsForDatapoints
					// reads them back.
					result.add(new KnxDataPoint(groupAddressIndex, "DPT5", 1, r));
					result.add(new KnxDataPoint(groupAddressIndex+1, "DPT5", 1, g));
					result.add(new KnxDataPoint(groupAddressIndex+2, "DPT5", 1, b));
				}
				break;

			case 10:
				// Each command is sent only when the switch allows it, otherwise nothing is added.
				// Temperature goes as a two-byte DPT9 at offset 0.
				if (command == 2001 && sw.canEditTemperature()) {
					float temperature = (float)action.getTargetValue();
					result.add(new KnxDataPoint(groupAddressIndex, "DPT9", 2, temperature));
				}
				if (command == 2003 && sw.canEditMode()) {
					// Commands 2003 to 2006 write raw bytes 1 to 4 at offset 3 and store the
					// paired number in targetValue2.
					action.setTargetValue2(33);
					KnxDataPoint dp = new KnxDataPoint(groupAddressIndex+3, "RAW", 1, new float[] {1});
					dp.valuesQuery = "Value=1";
					result.add(dp);
				}
				if (command == 2004 && sw.canEditMode()) {
					action.setTargetValue2(34);
					KnxDataPoint dp = new KnxDataPoint(groupAddressIndex+3, "RAW", 1, new float[] {2});
					dp.valuesQuery = "Value=2";
					result.add(dp);
				}
				if (command == 2005 && sw.canEditMode()) {
					action.setTargetValue2(36);
					KnxDataPoint dp = new KnxDataPoint(groupAddressIndex+3, "RAW", 1, new float[] {3});
					dp.valuesQuery = "Value=3";
					result.add(dp);
				}
				if (command == 2006 && sw.canEditMode()) {
					action.setTargetValue2(40);
					KnxDataPoint dp = new KnxDataPoint(groupAddressIndex+3, "RAW", 1, new float[] {4});
					dp.valuesQuery = "Value=4";
					result.add(dp);
				}
				break;

			case 7:
				// Scene number is the low byte of the definition minus one, e.g. 0x0103 gives 2;
				// 7000 and 7001 differ only in the control flag.
				int sceneNo = (sw.getDefinition() & 255) - 1;
				if (command == 7000) {
					KnxJsonDynamicDataResponseItem.ValueClassObject commandObj = new KnxJsonDynamicDataResponseItem.ValueClassObject();
					commandObj.setControl(false);
					commandObj.setScene(sceneNo);
					KnxDataPoint dp = new KnxDataPoint(groupAddressIndex, "DPT18", 1, commandObj);
					dp.valuesQuery = "Control=false&Scene="+sceneNo;
					result.add(dp);
				} else if (command == 7001) {
					KnxJsonDynamicDataResponseItem.ValueClassObject commandObj = new KnxJsonDynamicDataResponseItem.ValueClassObject();
					commandObj.setControl(true);
					commandObj.setScene(sceneNo);
					KnxDataPoint dp = new KnxDataPoint(groupAddressIndex, "DPT18", 1, commandObj);
					dp.valuesQuery = "Control=true&Scene="+sceneNo;
					result.add(dp);
				}
				break;

			// Other types, such as 8 and 11 to 15, produce no datapoints.
			default:
				break;
			}
		}

		return result;
	}

	/**
	 * One datapoint to send or one received: number, format name, length, value and an optional
	 * textual form of the value.
	 */
	public static class KnxDataPoint {
		public int datapoint;	//datapoint number
		public String format;	//e.g. DPT1, DPT5, RAW
		public int length;
		/**
		 * Set only for structured and raw values, null for plain ones.
		 */
		public String valuesQuery;
		public KnxJsonDynamicDataResponseItemValue value;

		/**
		 * The other constructors wrap a primitive, array or structured value in a value object.
		 */
		public KnxDataPoint(int datapoint, String format, int length, KnxJsonDynamicDataResponseItemValue value) {
			this.datapoint = datapoint;
			this.format = format;
			this.length = length;
			this.value = value;
		}

		public KnxDataPoint(int datapoint, String format, int length, boolean value) {
			this.datapoint = datapoint;
			this.format = format;
			this.length = length;
			this.value = new KnxJsonDynamicDataResponseItemValue(value);
		}

		public KnxDataPoint(int datapoint, String format, int length, int value) {
			this.datapoint = datapoint;
			this.format = format;
			this.length = length;
			this.value = new KnxJsonDynamicDataResponseItemValue(value);
		}

		public KnxDataPoint(int datapoint, String format, int length, float value) {
			this.datapoint = datapoint;
			this.format = format;
			this.length = length;
			this.value = new KnxJsonDynamicDataResponseItemValue(value);
		}

		public KnxDataPoint(int datapoint, String format, int length, float[] value) {
			this.datapoint = datapoint;
			this.format = format;
			this.length = length;
			this.value = new KnxJsonDynamicDataResponseItemValue(value);
		}

		public KnxDataPoint(int datapoint, String format, int length, KnxJsonDynamicDataResponseItem.ValueClassObject value) {
			this.datapoint = datapoint;
			this.format = format;
			this.length = length;
			this.value = new KnxJsonDynamicDataResponseItemValue(value);
		}

		@Override
		public String toString() {
			// valuesQuery is appended only when set.
			String result = super.toString() +" / datapoint="+this.datapoint+", format="+this.format+", length="+this.length+", value="+value;
			if (valuesQuery != null) {
				result += ", valuesQuery="+this.valuesQuery;
			}
			return result;
		}
	}
}
