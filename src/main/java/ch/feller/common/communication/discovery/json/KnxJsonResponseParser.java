/*
 * Decodes a gateway's raw configuration bytes into the app's stored rooms and switches.
 * parseKnxJsonResponse first scans five user records for the gateway's username and password. It
 * reports the matching index, or -1, through the optional UsernameOrPasswordCallback and stops if
 * no record matched. It then walks twelve room slots, creating or updating each valid room through
 * the ApplicationDataService singleton, and decodes each room's twelve switch slots into stored
 * Switch rows. Finally it deletes this gateway's stored switches that were not decoded and clears
 * empty rooms. Gateway.isV2() chooses between two sets of offsets and record sizes.
 */
package ch.feller.common.communication.discovery.json;

import android.content.Context;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.discovery.callbacks.UsernameOrPasswordCallback;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Switch;
import ch.feller.common.data.SwitchTypes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class KnxJsonResponseParser {

    private Context context;
    /**
     * Null when the one-argument constructor is used; the validation result is then not reported
     * to anyone.
     */
    private UsernameOrPasswordCallback usernameOrPasswordCallback;

    public KnxJsonResponseParser(Context mContext) {
        context = mContext;
    }

    public KnxJsonResponseParser(UsernameOrPasswordCallback mCallback,Context mContext){
        context= mContext;
        usernameOrPasswordCallback=mCallback;
    }

    /**
     * Reads the byte array from the response and writes rooms and switches for mGateway to the
     * database. On a credential match it also sets mGateway's access level. It returns early,
     * touching no rooms or switches, when no user record matches.
     */
    public void parseKnxJsonResponse(KnxJsonResponse mKnxJsonResponse, Gateway mGateway) {

        byte[] aData;
        int i;

        int nRoomSpacing;
        int nSwitchSpacing;
        int nRoomCount;
        int nSwitchCount;
        int nOffsetRooms = 0;
        int nOffsetSwitches;
        int nRoomStructSize;
        int nRoomAccessSpacing;
        int nOffsetUserNames;
        int nOffsetRoomAccess;
        int nAddressOffset;
        // User records are 22 bytes apart on v2 and 32 on v1. In each record, byte 0 is the valid
        // flag, bytes 1-10 the name, bytes 11-20 the password and byte 21 the access level.
        final int nUserSpacing = (mGateway.isV2() ? 22 : 32);
        final int nUserCount = 5;
        // Offset of the 5-byte unit text inside a switch record.
        final int nUnitOffset = (mGateway.isV2() ? 28 : 25);

        // On v2, rooms start at 118 and switches at 431, with a 445-byte stride per room. On v1,
        // nOffsetRooms stays 0 and each room's switches take 12 * 32 = 384 bytes, starting at 512.
        if (mGateway.isV2()) {
            nOffsetRooms = 118;
            nRoomSpacing = 26;
            nSwitchSpacing = 37;

            nOffsetSwitches = 431;
            nRoomAccessSpacing = 24;

            nRoomCount = 12;
            nSwitchCount = 12;
            nRoomStructSize = 445;

            nOffsetUserNames = 11422;
            nOffsetRoomAccess = 11532;

            nAddressOffset = 14;
        } else {
            nRoomSpacing = 25;
            nSwitchSpacing = 32;

            nOffsetSwitches = 512;
            nRoomAccessSpacing = 16;

            nRoomCount = 12;
            nSwitchCount = 12;
            nRoomStructSize = nRoomCount * nSwitchSpacing;

            nOffsetUserNames = 5328;
            nOffsetRoomAccess = 5120;

            nAddressOffset = 0;
        }

        // Used to store the switches in this gateway to propose them for deletion (at the end of the script)
        ArrayList<Switch> aGatewaySwitches = new ArrayList<>();

        // aData may be null. Only the user scan guards against that: a null array leaves every
        // record invalid, so the method returns before the room loop.
        aData = mKnxJsonResponse.getData();

        // Index of the user record that matches the gateway credentials, -1 until one matches; if
        // several match, the last one wins.
        int nMyNameIndex = -1;

        // 1) Read user names and find AccessLevel (depending on the user credentials we access only that detail level we are allowed to see)
        //==========================================================
        for (i = 0; i < nUserCount; ++i) {

            // ====================
            // Check the user name
            // ====================
            char szUserName[] = new char[32];
            char szPassword[] = new char[32];

            // Example: on v2, user 2 starts at 2 * 22 + 11422 = 11466; on v1, user 2 starts at 2 *
            // 32 + 5328 = 5392.
            int nOffset = i*nUserSpacing + nOffsetUserNames;

            byte nValid = 0;
            if (aData != null) {
                nValid = aData[nOffset];
            }
            // Records whose first byte is zero or negative are skipped.
            if (nValid > 0) {
                int j;
                for (j = 0; j < 10; ++j) {
                    szUserName[j] = (char) aData[j + nOffset + 1];
                }
                // Indices 10 to 31 stay NUL, and trim() strips them along with spaces, because it
                // removes every leading or trailing char up to U+0020.
                szUserName[10] = 0;
                String sUserName = String.valueOf(szUserName).trim();

                for (j = 0; j < 10; ++j) {
                    szPassword[j] = (char) aData[j + nOffset + 11];
                }
                szPassword[10] = 0;
                String sPassword = String.valueOf(szPassword).trim();

                // The name is compared ignoring case; the password must match exactly.
                if (sUserName.equalsIgnoreCase(mGateway.getUsername()) && sPassword.equals(mGateway.getPassword())) {
                    nMyNameIndex = i;
                    // The access level follows the user name and password
                    mGateway.setAccessLevel(aData[nOffset + 21]);
                }
            }
        }
        // The callback hears both outcomes, including -1, before the early return below.
        if (usernameOrPasswordCallback!=null) {
            usernameOrPasswordCallback.onValidationCheck(nMyNameIndex, mGateway);
        }
        // Without a matching user nothing below runs, so no rooms, switches or deletions are
        // written.
        if (nMyNameIndex == -1) {
            return;
        }

        // Only continue decoding if we were able to validate our user name
        //==========================================================
        if (nMyNameIndex != -1) {

            // 2) Decode the rooms
            //==========================================================
            for (i = 0; i < nRoomCount; ++i) {
                // ============
                // Room name
                // ============
                int nOffset = i*nRoomSpacing + nOffsetRooms;
                String sRoomName = "";
                // A room record is one valid byte followed by 24 name bytes; for example, v2 room
                // 3 starts at 3 * 26 + 118 = 196.
                byte nValid = aData[nOffset];

                if (nValid > 0) {
                    byte[] aTempRoomNameBuffer = new byte[32];
                    int j;
                    for (j = 0; j < 24; ++j) {
                        aTempRoomNameBuffer[j] = aData[nOffset + j + 1];
                    }
                    aTempRoomNameBuffer[ 24] = 0;
                    // Buffer bytes 25 to 31 stay zero, decode to NUL and are trimmed away with the
                    // padding.
                    sRoomName = new String(aTempRoomNameBuffer, StandardCharsets.ISO_8859_1).trim();

                    // Create or update the room in the database
                    // ===================================================
                    String sRoomAddress = mGateway.getSerialNumber() + "/" + i;

                    // Rooms are keyed by serial number and slot index, such as "<serial>/3". An
                    // existing room of the site with that address, compared case-insensitively
                    // after trimming, is reused.
                    Room mDisplayRoom = null;

                    int nOrderMax = 0;
                    // The loop both finds the match (the last one if several) and tracks the
                    // highest order in the site. A new room therefore sorts after all others, and
                    // in an empty site it gets order 1.
                    ArrayList<Room> arrRooms = new ArrayList<>(ApplicationDataService.getInstance().getAvailableRooms(mGateway.getSiteId()));
                    for (Room iRoom : arrRooms) {

                        // Look if the room with this address already exists in the database
                        if (sRoomAddress.toLowerCase().trim().equals(iRoom.getAddress().toLowerCase().trim())) {
                            mDisplayRoom = iRoom;
                        }
                        nOrderMax = Math.max(nOrderMax, iRoom.getOrder());
                    }

                    // A new room takes the gateway's room name and is inserted first; the access
                    // and update steps below then work on this same object.
                    if (mDisplayRoom == null) {
                        mDisplayRoom = new Room();
                        mDisplayRoom.setOrder(++nOrderMax);
                        mDisplayRoom.setTitle(sRoomName);
                        mDisplayRoom.setSiteId(mGateway.getSiteId());
                        mDisplayRoom.setSymbol("1474_Tuer");
                        mDisplayRoom.setAddress(sRoomAddress);
                        ApplicationDataService.getInstance().insertRoom(mDisplayRoom);
                    }
                    // Overwrite the local data if requested
                    if (SynchronizationManager.sharedInstance().isOverwriteLocalData()) {
                        // An existing room keeps its stored title unless the synchronization
                        // manager asks to overwrite local data.
                        mDisplayRoom.setTitle(sRoomName);
                    }

                    // Room access level
                    if (mGateway.isV2()) {
                        // v2
                        if ( nMyNameIndex >= 0) {
                            // v2 stores one 24-byte row per user with one byte per room: user 1,
                            // room 3 reads offset 1 * 24 + 11532 + 3 = 11559.
                            mDisplayRoom.setAccessible(aData[nMyNameIndex * nRoomAccessSpacing + nOffsetRoomAccess + i]);
                        }
                        else {
                            mDisplayRoom.setAccessible(0);
                        }
                    } else {
                        // v1
                        if ( nMyNameIndex >= 0) {
                            // v1 stores one 16-byte row per room with one byte per user: room 3,
                            // user 1 reads offset 3 * 16 + 5120 + 1 = 5169.
                            mDisplayRoom.setAccessible(aData[i * nRoomAccessSpacing + nOffsetRoomAccess + nMyNameIndex]);
                        }
                        else {
                            mDisplayRoom.setAccessible(0);
                        }
                    }

                    // Saves the title and access changes; this runs for newly inserted rooms too.
                    ApplicationDataService.getInstance().updateRoom(mDisplayRoom);

                    // 3) Decode the switches and add them to the room
                    //==========================================================
                    for (j = 0; j < nSwitchCount; ++j) {
                        // Switch header
                        // ===================================================
                        int nSwitchOffest = i * nRoomStructSize+nOffsetSwitches + j * nSwitchSpacing;
                        // Switch records start after i room blocks and j records. Room 1, switch 2
                        // is at 1 * 384 + 512 + 2 * 32 = 960 on v1 and at 1 * 445 + 431 + 2 * 37 =
                        // 950 on v2. The record's first byte is the type.
                        int nType = aData[nSwitchOffest];
                        // Example of the remap: raw 3 becomes 30, raw 5 becomes 4, and raw 1 and 2
                        // stay as they are. The v2 checks below therefore test remapped numbers.
                        if (mGateway.isV2()){
                            // On V2 gateways type 3 is a scene: map it to 30 and shift the higher types down
                            if (nType==3){
                                nType=3+27;
                            }else if(nType>3){
                                --nType;
                            }
                        }
                        // Type 0 or a negative byte marks an empty slot. The slot is skipped, so a
                        // switch stored for it is removed in the deletion pass.
                        if (nType > 0) {
                            // Switch title
                            // ===================================================
                            byte[] aTempSwitchNameBuffer = new byte[32];
                            for (int k = 0; k < 20; ++k) {
                                aTempSwitchNameBuffer[k] = aData[nSwitchOffest + k + 1];
                            }
                            aTempSwitchNameBuffer[20] = 0;
                            // Only the first 20 bytes are decoded, and trim drops NUL and space
                            // padding.
                            String sSwitchTitle = new String(aTempSwitchNameBuffer, 0, 20, StandardCharsets.ISO_8859_1).trim();

                            // Switch unit
                            // ===================================================
                            for (int k = 0; k < 5; ++k) {
                                // The title buffer is reused for the unit; because only 5 bytes
                                // are decoded, leftover title bytes are not included.
                                aTempSwitchNameBuffer[k] = aData[nSwitchOffest + k + nUnitOffset];
                            }
                            aTempSwitchNameBuffer[5] = 0;
                            String sSwitchUnit = new String(aTempSwitchNameBuffer, 0,5, StandardCharsets.ISO_8859_1).trim();


                            // Switch definition
                            // ===================================================
                            int nSwitchDefinition = 0;
                            // Both stay 0 for types that have no definition or sub-type entry.
                            int nSwitchSubDefinition=0;

                            if (mGateway.isV2()){
                                // Blinds
                                if (nType == 4) {
                                    // For remapped type 4, bit 8 (256) is set when byte 24 is
                                    // zero.
                                    if (aData[nSwitchOffest + 24] == 0) {
                                        nSwitchDefinition = nSwitchDefinition | (1 << 8);
                                    }
                                }
                                // Dimmer
                                else if(nType == 7) {
                                    if (aData[nSwitchOffest + 25] > 0) {
                                        nSwitchDefinition = nSwitchDefinition | (1 << 8);				// Differentiate between >= 16 and < 16 dimming steps
                                    }
                                    // Type 7 takes bit 8 from byte 25 and the low bits from byte
                                    // 26; for example, bytes 1 and 16 give 256 | 16 = 272.
                                    nSwitchDefinition = nSwitchDefinition | aData[nSwitchOffest + 26];	// Number of dimming steps
                                }
                                else if(nType == 8) {
                                    nSwitchDefinition = nSwitchDefinition | aData[nSwitchOffest + 27];
                                }
                                // Sensor
                                else if(nType == 10) {
                                    // Type 10 sets bit 8 from byte 34 and bit 0 from byte 33.
                                    if (aData[nSwitchOffest + 34] > 0) {
                                        nSwitchDefinition = nSwitchDefinition | (1 << 8);
                                    }
                                    if (aData[nSwitchOffest + 33] > 0) {
                                        nSwitchDefinition = nSwitchDefinition | 1;
                                    }
                                }

                                // On/Off
                                if(nType == 1) {
                                    // The sub-type byte sits 22, 23 or 24 bytes into the record
                                    // for types 1, 2 and 30. Moving nSwitchOffest here does not
                                    // affect the address, which is built from i and j.
                                    nSwitchOffest+=22;
                                    nSwitchSubDefinition=aData[nSwitchOffest];
                                }
                                else if(nType == 2) { // 1Bit on/off with inverted values
                                    nSwitchOffest+=23;
                                    nSwitchSubDefinition=aData[nSwitchOffest];
                                }
                                // Scene
                                else if(nType == 3+27) {
                                    nSwitchOffest+=24;
                                    nSwitchSubDefinition=aData[nSwitchOffest];
                                }

                            }else{
                                // v1 builds the definition big-endian from bytes 30 and 31; for
                                // example, 1 and 2 give 256 * 1 + 2 = 258.
                                nSwitchDefinition = (256 * aData[nSwitchOffest + 30]) + aData[nSwitchOffest + 31];
                            }
                            // =================
                            // Create the switch
                            // =================
                            Switch mSwitch;
                            // The switch key comes from the slot: (j + i * 12) * 6, plus 14 + i on
                            // v2 or 0 + 1 on v1. Room 1, switch 2 gives 99 on v2 and 85 on v1.
                            String sConsecutiveAddress = (j + (i * nSwitchCount)) * 6 + nAddressOffset+(mGateway.isV2()?i:1) + "";

                            // The lookup uses the gateway and this address, so repeated parses
                            // update the same row instead of adding one.
                            mSwitch = ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(mGateway, sConsecutiveAddress);
                            boolean bNewSwitch = false;
                            if (mSwitch == null) {
                                mSwitch = new Switch();
                                mSwitch.setAddress(sConsecutiveAddress);
                                mSwitch.setGatewayId(mGateway.getId());
                                bNewSwitch = true;
                            }

                            // Title, group and symbol are reset from the gateway only when the
                            // type changes. A locally edited title otherwise survives, unless
                            // overwriting is requested.
                            if (mSwitch.getType() != nType) {
                                mSwitch.setTitle(sSwitchTitle);
                                mSwitch.setGroup(SwitchTypes.getGroupName(nType));
                                mSwitch.setSymbol(SwitchTypes.getDefaultSymbol(nType));
                                mSwitch.setType(nType);
                            }

                            // Overwrite the local data if requested
                            if (SynchronizationManager.sharedInstance().isOverwriteLocalData()) {
                                mSwitch.setTitle(sSwitchTitle);
                            }
                            // Room, unit, definition and sub-type are refreshed from the gateway
                            // on every parse.
                            mSwitch.setRoomId(mDisplayRoom.getId());
                            mSwitch.setUnit(sSwitchUnit);
                            mSwitch.setDefinition(nSwitchDefinition);
                            mSwitch.setSubType(nSwitchSubDefinition);

                            // Every decoded switch, new or existing, is then added to
                            // aGatewaySwitches for the deletion pass.
                            if (bNewSwitch) {
                                ApplicationDataService.getInstance().insertSwitch(mSwitch);
                            } else {
                                ApplicationDataService.getInstance().updateSwitch(mSwitch);
                            }
                            // Add the switch to the list of gateway switches (consider only valid switches)
                            aGatewaySwitches.add(mSwitch);
                        }
                    } // for j (switches)
                } // if room is valid
            } // for i (rooms)
        }

        // 4) Remove the switches from the database that were not found on the gateway
        // ==================================================================
        ArrayList<Switch> arrAvailableGatewaysInDB = new ArrayList<>(ApplicationDataService.getInstance().getAvailableSwitches(mGateway));
        // Only reached after a successful validation, so the list holds the switches found on the
        // gateway.
        for (Switch swDB:arrAvailableGatewaysInDB) {
            // search for the found switch in the list of switches from the gateway
            boolean bDeleteDbSwitch = true;
            // A stored switch survives only if some decoded switch has the same id. The whole
            // decoded list is scanned for each stored switch.
            for (Switch swGateway:aGatewaySwitches) {
                if (swGateway.getId() == swDB.getId()) {
                    bDeleteDbSwitch = false;
                }
            }
            if (bDeleteDbSwitch){
                // We could not find this switch, delete it
                ApplicationDataService.getInstance().deleteSwitch(swDB);
            }
        }
        // Also delete empty rooms
        if (mGateway.getSite()!=null){
            // Runs only when the gateway has a site object; otherwise empty rooms remain.
            ApplicationDataService.getInstance().deleteEmptyRooms(mGateway.getSite());
        }
    }
}
