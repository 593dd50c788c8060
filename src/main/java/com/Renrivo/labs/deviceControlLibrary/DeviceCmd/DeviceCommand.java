package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.renrivo.labs.deviceControlLibrary.ModuleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The actions to run, in order, on the booked device of one module. */
public class DeviceCommand {
    private final ModuleType moduleType;
    private final DeviceBooking booking;
    private DeviceCommandSettings settings;
    private final List<DeviceAction> actions;
    private final Set<Integer> executedBleReadCommands = new HashSet<>();
    private int currentActionIndex = 0;

    public DeviceCommand(ModuleType moduleType, DeviceBooking booking, DeviceCommandSettings settings, DeviceAction[] actions) {
        this.moduleType = moduleType;
        this.booking = booking;
        this.settings = settings;
        this.actions = new ArrayList<>(Arrays.asList(actions));
    }

    public ModuleType getModuleType() { return moduleType; }
    public DeviceBooking getBooking() { return booking; }
    public DeviceCommandSettings getSettings() { return settings; }
    public void setSettings(DeviceCommandSettings settings) { this.settings = settings; }

    public DeviceAction[] getActions() {
        return actions.toArray(new DeviceAction[0]);
    }

    /** No device named: the command only searches and reports every device found. */
    public boolean isMultipleDeviceSearch() {
        return booking == null || ((booking.getLockIdOrMac() == null || booking.getLockIdOrMac().isEmpty())
                && (booking.getName() == null || booking.getName().isEmpty()));
    }

    public DeviceAction getCurrentAction() {
        return currentActionIndex < actions.size() ? actions.get(currentActionIndex) : null;
    }

    public int getCurrentActionIndex() {
        return currentActionIndex;
    }

    /** Index of the first action of this type, -1 if there is none. */
    public int getActionIndex(int actionType) {
        for (int i = 0; i < actions.size(); i++) {
            Integer type = actions.get(i).getType();
            if (type != null && type == actionType) return i;
        }
        return -1;
    }

    public void setFirstAction() {
        currentActionIndex = 0;
    }

    public void switchToNextAction() {
        currentActionIndex++;
    }

    /** The inserted action becomes the current one; the former current one follows it. */
    public void insertBeforeCurrentAction(DeviceAction action) {
        actions.add(currentActionIndex, action);
    }

    public boolean bleReadCmdWasAlreadyExecuted(int bleCmd) {
        return executedBleReadCommands.contains(bleCmd);
    }

    public void addBleReadCommandExecuted(int bleCmd) {
        executedBleReadCommands.add(bleCmd);
    }
}
