/*
 * Declares the members that target parts share: identity, name, SVD, peripherals, firmwares,
 * parent and children, device, marketing status and debug interfaces. It also nests the enums for
 * those settings. Each enum maps key strings to constants case-insensitively through fromXmlKey.
 * getDefault returns the first constant marked as default. DebugInterface also carries the clock
 * frequencies each interface supports, with one marked as default, and formats them for display.
 * The static getListSymbols walks the parent chain to gather inherited C defines.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.ui.UiMessages;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;

/*
 * Provides common interface to merge Fields and Methods from:
 * - MCU and Board Classes
 * - Other elements
 */
public interface ITargetPart extends ICDefined {
    
    /*
     * Board debug devices
     * - ST-Link
     * - ...
     */
    public enum DebugDevice {
        
        /* Note: default device is the first found in this enum that
         * has isDefault field equals to true. The default status is found
         * with DebugDevice.isDefault() method.
         */
        STLink("ST-Link", UiMessages.DebugDeviceSelection_ComboItem_STLink_Label, true);
        
        private final boolean isDefault;
        private final String xmlKey;
        private final String decorationLabel;
        
        DebugDevice(String xmlKey, String decorationLabel, boolean isDefault) {
            this.isDefault = isDefault;
            this.xmlKey = xmlKey;
            this.decorationLabel = decorationLabel;
        }
        
        /**
         * Scans constants in declaration order and returns the first one marked as default; STLink
         * is the only constant and is marked, so the result is STLink.
         */
        public static DebugDevice getDefault() {
            for (final DebugDevice debugDev : DebugDevice.values()) {
                if (debugDev.isDefault) {
                    return debugDev; 
                }
            }
            /* Shall not happen. See enum list note */
            return null;
        }
        
        public boolean isDefault() {
            return isDefault;
        }
        
        /**
         * Matches the whole key ignoring case, so "st-link" gives STLink. Legacy keys such as
         * "ST-LinkV2" give null here and are resolved through DebugDeviceLegacy.
         */
        public static DebugDevice fromXmlKey(String xmlKey) {
            if (xmlKey != null) {
                for (final DebugDevice debugDev : DebugDevice.values()) {
                    if (xmlKey.equalsIgnoreCase(debugDev.xmlKey)) {
                        return debugDev;
                    }
                }
            }
            return null;
        }
        
        public String getDecorationLabel() {
            return this.decorationLabel;
        }
        
        public String getXmlKey() {
            return this.xmlKey;
        }
    }
    
    /*
     * Board debug device legacy names, each mapped
     * to its common debug device.
     */
    public enum DebugDeviceLegacy {
        
        /**
         * Both legacy keys map to STLink through getCommon().
         */
        STLinkV2("ST-LinkV2", DebugDevice.STLink),
        STLinkV21("ST-LinkV2-1", DebugDevice.STLink);
        
        private final String xmlKey;
        private final DebugDevice commonDevice;
        
        DebugDeviceLegacy(String xmlKey, DebugDevice commonDevice) {
            this.xmlKey = xmlKey;
            this.commonDevice = commonDevice;
        }
        
        /**
         * Uses the same whole-key, case-insensitive match as DebugDevice.fromXmlKey; a null or
         * unknown key gives null.
         */
        public static DebugDeviceLegacy fromXmlKey(String xmlKey) {
            if (xmlKey != null) {
                for (final DebugDeviceLegacy debugDev : DebugDeviceLegacy.values()) {
                    if (xmlKey.equalsIgnoreCase(debugDev.xmlKey)) {
                        return debugDev;
                    }
                }
            }
            return null;
        }
        
        public DebugDevice getCommon() {
            return this.commonDevice;
        }
    }
    
    /*
     * Board debug interfaces for all registered debug devices
     * - JTAG
     * - SWD
     * Contains a list of supported frequencies (Hz)
     */
    public enum DebugInterface {
        
        /* Note: default interface is the first found in this enum that
         * has isDefault field equals to true. The default status is found
         * with DebugInterface.isDefault() method.
         */
        JTAG("JTAG", UiMessages.DebugInterfaceSelection_ComboItem_Jtag_Label, new HashMap<Double, Boolean>() {{
            // Keys are frequencies in Hz, and the value true marks the default frequency, here 12
            // MHz for JTAG. JTAG uses the constructor without isDefault, so it is not the default
            // interface.
            put(140000.0, false);
            put(281000.0, false);
            put(562000.0, false);
            put(1125000.0, false);
            put(2250000.0, false);
            put(4500000.0, false);
            put(9000000.0, false);
            put(12000000.0, true);
            put(16000000.0, false);
            put(21333000.0, false);
        }}),
        
        /**
         * SWD passes isDefault true, so getDefault returns SWD; its default frequency is 8 MHz.
         */
        SWD("SWD", UiMessages.DebugInterfaceSelection_ComboItem_Swd_Label, true, new HashMap<Double, Boolean>() {{
            put(5000.0, false);
            put(15000.0, false);
            put(25000.0, false);
            put(50000.0, false);
            put(100000.0, false);
            put(125000.0, false);
            put(240000.0, false);
            put(480000.0, false);
            put(950000.0, false);
            put(1800000.0, false);
            put(4000000.0, false);
            put(8000000.0, true);
            put(24000000.0, false);
        }});
        
        private final boolean isDefault;
        private final String xmlKey;
        private final String decorationLabel;
        /**
         * Maps each frequency in Hz to whether it is the default one; only the keys are exposed,
         * through getSupportedFrequencySet.
         */
        private final Map<Double, Boolean> supportedFrequencyMap;
        
        DebugInterface(String xmlKey, String decorationLabel, Map<Double, Boolean> supportedFrequencyMap) {
            this(xmlKey, decorationLabel, false, supportedFrequencyMap);
        }
        
        /**
         * Copies the given map into a new HashMap, so each constant keeps its own map apart from
         * the anonymous map passed in.
         */
        DebugInterface(String xmlKey, String decorationLabel, boolean isDefault, 
                Map<Double, Boolean> supportedFrequencyMap) {
            this.isDefault = isDefault;
            this.xmlKey = xmlKey;
            this.decorationLabel = decorationLabel;
            this.supportedFrequencyMap = new HashMap<Double, Boolean>();
            this.supportedFrequencyMap.putAll(supportedFrequencyMap);
        }
        
        public static DebugInterface getDefault() {
            for (final DebugInterface debugIf : DebugInterface.values()) {
                if (debugIf.isDefault) {
                    return debugIf; 
                }
            }
            /* Shall not happen. See enum list note */
            return null;
        }
        
        public boolean isDefault() {
            return isDefault;
        }
        
        public static DebugInterface fromXmlKey(String xmlKey) {
            if (xmlKey != null) {
                for (final DebugInterface debugIf : DebugInterface.values()) {
                    if (xmlKey.equalsIgnoreCase(debugIf.xmlKey)) {
                        return debugIf;
                    }
                }
            }
            return null;
        }
        
        public String getDecorationLabel() {
            return this.decorationLabel;
        }
        
        public String getXmlKey() {
            return this.xmlKey;
        }
        
        /**
         * Returns the key view of the internal map in HashMap order, which is not sorted; the min
         * and max methods sort a copy instead.
         */
        public Set<Double> getSupportedFrequencySet() {
            return this.supportedFrequencyMap.keySet();
        }
       
        /**
         * Null or negative input gives null. The power of 1000 is the base-10 log divided by 3,
         * truncated, and it picks both the divisor and the unit. For example, 8000000.0 has log
         * 6.9, power 2, and 8000000 / 1000^2 = 8, giving "8 MHz"; 21333000.0 gives "21.333 MHz".
         * DecimalFormat keeps up to three decimals and groups thousands with the default locale's
         * symbols.
         */
        public static String getReadableFrequency(Double frequency) {        
            if (frequency == null) {
                return null;
            } else if (frequency < 0.0) {
                return null;
            }
         
            String[] units = {"Hz", "KHz", "MHz", "GHz", "THz"};
            int digitGroups = (int) (Math.log10(frequency)/Math.log10(1000));
            return new StringBuilder()
                    .append(new DecimalFormat("#,###.###").format(frequency/Math.pow(1000,digitGroups)))
                    .append(" ")
                    .append(units[digitGroups])
                    .toString();
        }
        
        /**
         * Sorts a copy of the keys in a TreeSet and takes the largest. An empty map would make
         * last() throw NoSuchElementException, but both constants list frequencies.
         */
        public Double getMaxSupportedFrequency() {
            final TreeSet<Double> frequencySet = new TreeSet<Double>();
            frequencySet.addAll(this.supportedFrequencyMap.keySet());
            return frequencySet.last();
        }
        
        public Double getMinSupportedFrequency() {
            final TreeSet<Double> frequencySet = new TreeSet<Double>();
            frequencySet.addAll(this.supportedFrequencyMap.keySet());
            return frequencySet.first();
        }
        
        /**
         * Returns the first key whose value is true in HashMap iteration order. Each constant
         * marks exactly one, so the order doesn't change the result. If none were marked, the
         * maximum would be used.
         */
        public Double getDefaultSupportedFrequency() {
            for (final Double frequency : this.supportedFrequencyMap.keySet()) {
                if (this.supportedFrequencyMap.get(frequency)) {
                    return frequency;
                }
            }
            
            /* Default is Max. supported frequency */
            return this.getMaxSupportedFrequency();
        }
        
    }
    
    /*
     * Marketing status
     * - Any of ...
     */
    public enum MarketingStatus {
        
        /**
         * ACTIVE is the default status and has an empty decoration label, while the other statuses
         * carry a UI label.
         */
        NEW("New", UiMessages.TargetSelection_ComboItem_MarketingStatus_New_Label),
        ACTIVE("Active", "", true),
        DEPRECATED("Deprecated", UiMessages.TargetSelection_ComboItem_MarketingStatus_Deprecated_Label),
        OBSOLETE("Obsolete", UiMessages.TargetSelection_ComboItem_MarketingStatus_Obsolete_Label);
        
        /* Note: default marketing status is the first found in this enum that
         * has isDefault field equals to true. The default status is found
         * with MarketingStatus.isDefault() method.
         */
        private final boolean isDefault;
        private final String xmlKey;
        private final String decorationLabel;
        
        MarketingStatus(String xmlKey, String decorationLabel, boolean isDefault) {
            this.isDefault = isDefault;
            this.xmlKey = xmlKey;
            this.decorationLabel = decorationLabel;
        }
        
        MarketingStatus(String xmlKey, String decorationLabel) {
            this(xmlKey, decorationLabel, false);
        }
        
        /**
         * Returns ACTIVE, the only constant built with isDefault true.
         */
        public static MarketingStatus getDefault() {
            for (final MarketingStatus status : MarketingStatus.values()) {
                if (status.isDefault) {
                    return status; 
                }
            }
            /* Shall not happen. See enum list note */
            return null;
        }
        
        public boolean isDefault() {
            return isDefault;
        }
        
        /**
         * Matches the whole key ignoring case; this enum has no getter for the key itself.
         */
        public static MarketingStatus fromXmlKey(String xmlKey) {
            if (xmlKey != null) {
                for (final MarketingStatus status : MarketingStatus.values()) {
                    if (xmlKey.equalsIgnoreCase(status.xmlKey)) {
                        return status;
                    }
                }
            }
            return null;
        }
        
        public String getDecorationLabel() {
            return this.decorationLabel;
        }
    }

    public String getId();
    public void setId(String id) throws CoreException;
    public String getName();
    public String getName(boolean withBrand);
    public void setName(String name);
    public Svd getSvd();
    public void setSvd(Svd svd);
    public ArrayList<Peripheral> getListPeripherals();
    public void setListPeripherals(ArrayList<Peripheral> listPeripherals);    
    public ArrayList<Firmware> getListFirmwares();
    public void setListFirmwares(ArrayList<Firmware> listFirmwares);
    public String getParentId();
    public ITargetPart getParent();
    /* "includeDescendants" means that all descendents are added.
     *  WARNING: the set can be very large so use with care.
     */
    public Set<ITargetPart> getChildren(boolean includeDescendants);
    public String toString();
    public boolean equals(Object obj);
    public int hashCode();
    public void overwrites(ITargetPart other);
    public IDevice getDevice();
    public void setDevice(IDevice device);
    public void parseCMSIS_SVD(File svdFile);
    public MarketingStatus getMarketingStatus();
    public void setMarketingStatus(MarketingStatus status);
    public Set<DebugInterface> getDbgIFSet();
    public void addDbgIF(DebugInterface dbgIf);
    public DebugInterface getDbgIF();
    /**
     * Recurses to the root first, so the list runs from the farthest ancestor's defines down to
     * this target's own, and duplicates are kept. For a part P whose parent Q has no parent, Q's
     * defines come first, then P's. The chain must end at a part whose getParent() is null, or the
     * recursion never stops.
     */
    public static List<CDefine> getListSymbols(ITargetPart target) {
        final ArrayList<CDefine> listSymbols = new ArrayList<CDefine>();
        if (target.getParent() != null) {
           listSymbols.addAll(getListSymbols(target.getParent())); 
        }
        listSymbols.addAll(target.getListCDefines());
        return listSymbols;
    }
    public boolean isMultiCore();  
}
