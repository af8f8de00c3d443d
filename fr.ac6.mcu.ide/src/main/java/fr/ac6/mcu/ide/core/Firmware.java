/*
 * Holds the description of one firmware package: a name, a library type, release and patch archive
 * names with their checksums, and a list of C defines. Version tags come from the name when it is
 * set and non-empty. Otherwise they come from the release or patch archive file name. getLastTag
 * picks the patch tag when a patch is set, and formatTag renders either a dotted UI form or a
 * compact script form. getBrandName joins a fixed prefix, the field after "FW." in the name, and
 * that tag. Equality and hashing use only type, name, release and patch, so checksums and defines
 * don't affect them.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.utils.files.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Firmware implements ICDefined {
    
    /**
     * Prefix that getBrandName puts before the field it takes from the name, so "STM32F37x"
     * becomes "STM32Cube_FW_STM32F37x".
     */
    private static final String STM32CUBE_FW_BRAND_PREFIX = "STM32Cube_FW_";

    /**
     * Library kind of the firmware: text is its case-insensitive key for fromString and its
     * toString value, and buildSymbol is the paired build symbol string.
     */
    public enum Type {
        STD_PERIPH_LIB("stdperiph", "USE_STDPERIPH_DRIVER"),
        HAL_LIB("hal", "USE_HAL_DRIVER");
        
        private final String text;
        private final String buildSymbol;
        
        Type(String text, String buildSymbol) {
            this.text = text;
            this.buildSymbol = buildSymbol;
        }
        
        @Override
        public String toString() {
            return text;
        }
        
        /**
         * Compares text with each constant's text, ignoring case, so "HAL" gives HAL_LIB. A null
         * or unknown text gives null rather than the exception valueOf would throw.
         */
        public static Type fromString(String text) {
            if (text != null) {
                for (Type type : Type.values()) {
                    if (text.equalsIgnoreCase(type.text)) {
                        return type;
                    }
                }
            }
            return null;
        }
        
        public String getBuildSymbol() {
            return buildSymbol;
        }
    }
    
    /**
     * Key strings, one per stored property. RELEASE_FILE is keyed "url" and RELEASE_MD5 "urlMd5",
     * not by their own names.
     */
    public static String ELEMENT_NAME = "firmware";
    public static String NAME = "name";
    public static String RELEASE_FILE = "url";
    public static String RELEASE_MD5 = "urlMd5";
    public static String PATCH_FILE = "patch";
    public static String PATCH_MD5 = "patchMd5";
    public static String CDEFINES = "CDefines";
    public static String TYPE = "type";

    private String name;
    private Type type;

    private ArrayList<CDefine> listCDefines;
    
    private String releaseZipFileName;
    private String releaseZipFileMd5;
    private String patchZipFileName;
    private String pacthZipFileMd5;
    
    /**
     * Starts with an empty define list, so getSymbols and getListCDefines callers can iterate
     * without a null check; name, type, release and patch stay null.
     */
    public Firmware() {
        /* Create empty elements to avoid NullPointerException */
        this.listCDefines = new ArrayList<CDefine>();
    }
    
    public Firmware(String name, Type type) {
        this();
        setName(name);
        setType(type);
    }
    
    /**
     * Copies each property of parent one by one. The define list is assigned, not copied, so both
     * objects hold the same list object and a change to it shows in both. this() is not called, so
     * a parent with a null list gives a null list here too.
     */
    public Firmware(Firmware parent) {
        setName(parent.getName());
        setType(parent.getType());
        setRelease(parent.getRelease());
        setPatch(parent.getPatch());
        setReleaseMd5(parent.getReleaseMd5());
        setPatchMd5(parent.getPatchMd5());
        setListCDefines(parent.getListCDefines());
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getBrandName() {
        return getBrandName(true);
    }
    
    /**
     * For "FW.STM32F37x.1.0.0" with no patch, gives "STM32Cube_FW_STM32F37x", or
     * "STM32Cube_FW_STM32F37x_V1.0.0" with the tag. Returns null if the name is null, empty or not
     * in FW.<FwName>. form, or if the tag is asked for and none is found.
     */
    public String getBrandName(boolean includeReleasetag) {
        /*
         * Format = FW.<FwName>.*, e.g :
         *    - "FW.STM32F37x.1.0.0"
         */
        if (getName() != null && !getName().isEmpty()) {
            // The pattern needs "FW." after optional leading spaces, then a dot after the next run
            // of non-dot characters; "FW.STM32F37x" alone has no second dot and gives null.
            Matcher matcher = Pattern.compile("^\\s*FW\\.([^\\.]+)\\.").matcher(getName());
            if (matcher.find()) {
                String firmwareBrandedName = STM32CUBE_FW_BRAND_PREFIX + matcher.group(1);
                if (includeReleasetag) {
                    // The tag follows getLastTag, so a firmware with a patch gets the patch
                    // version in its brand name.
                    String tag = getLastTag(TagFormat.UI);
                    return tag != null ? firmwareBrandedName + "_V" + tag : null;
                }
                return firmwareBrandedName;
            }
        }
        
        return null;
    }
    
    public Type getType() {
        return type;
    }
    
    public void setType(Type type) {
        this.type = type;
    }
    
    public String getRelease() {
        return releaseZipFileName;
    }
    
    public void setRelease(String releaseZipFileName) {
        this.releaseZipFileName = releaseZipFileName;
    }
    
    public String getReleaseMd5() {
        return releaseZipFileMd5;
    }
    
    public void setReleaseMd5(String md5) {
        this.releaseZipFileMd5 = md5;
    }
    
    public String getPatch() {
        return patchZipFileName;
    }
    
    public void setPatch(String patchZipFileName) {
        this.patchZipFileName = patchZipFileName;
    }
    
    /**
     * True for any non-null patch name, even an empty one; getPatchFileName treats empty as
     * absent, so getLastTag then goes to getPatchTag, which returns null.
     */
    public boolean hasPatch() {
        if (patchZipFileName != null) {
            return true;
        }
        return false;
    }
    
    public String getPatchMd5() {
        return pacthZipFileMd5;
    }
    
    public void setPatchMd5(String md5) {
        this.pacthZipFileMd5 = md5;   
    }

    @Override
    public ArrayList<CDefine> getListCDefines() {
        return listCDefines;
    }

    @Override
    public void setListCDefines(ArrayList<CDefine> listCDefines) {
        this.listCDefines = listCDefines;
    }

    /**
     * Builds a new list on each call, holding the define value of each CDefine in list order; it
     * is empty when no defines were set.
     */
    public List<String> getSymbols() {
        final ArrayList<String> symbolList = new ArrayList<String>();
        for (CDefine cdef : this.getListCDefines()) {
            symbolList.add(cdef.getDefineValue());
        }
        return symbolList;
    }
    
    /**
     * A null or empty release gives null; otherwise the result is FileUtils.getFileName applied to
     * the stored release. getTag checks this for null before matching the archive pattern.
     */
    public String getReleaseFileName() {
        if (this.getRelease() != null && !this.getRelease().isEmpty()) {
            return FileUtils.getFileName(this.getRelease());
        } else {
            return null;
        }
    }
    
    public String getPatchFileName() {
        if (this.getPatch() != null && !this.getPatch().isEmpty()) {
            return FileUtils.getFileName(this.getPatch());
        } else {
            return null;
        }
    }

    /**
     * Combines name, patch, type and release with the usual 31-multiplier scheme, counting null as
     * 0. These are exactly the fields equals compares, so equal firmwares hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((patchZipFileName == null) ? 0 : patchZipFileName.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((releaseZipFileName == null) ? 0 : releaseZipFileName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Firmware))
            return false;
        Firmware other = (Firmware) obj;
        // Type is compared by identity, which is enough for enum constants. For each string field,
        // null equals only null.
        if (type != other.type)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (patchZipFileName == null) {
            if (other.patchZipFileName != null)
                return false;
        } else if (!patchZipFileName.equals(other.patchZipFileName))
            return false;
        if (releaseZipFileName == null) {
            if (other.releaseZipFileName != null)
                return false;
        } else if (!releaseZipFileName.equals(other.releaseZipFileName))
            return false;
        
        return true;
    }

    /**
     * SCRIPT gives "v" followed by the digits run together, and UI gives a dotted version; both
     * keep any trailing suffix.
     */
    public enum TagFormat {SCRIPT, UI};
    
    /**
     * Runs find() once and builds the tag from four groups: major, minor, third digit and suffix.
     * The third digit is kept for patch tags and for STD_PERIPH_LIB, and is replaced by 0
     * otherwise. For "FW.X.1.2.3rc" with HAL_LIB and no patch, UI gives "1.2.0rc" and SCRIPT gives
     * "v120rc". Non-patch formatting calls getType(), so type must be set there. No match gives
     * null.
     */
    private String formatTag(TagFormat format, Matcher tagMatcher, boolean isPatchTag) {
        if (tagMatcher.find()) {
            if (format.equals(TagFormat.UI)) {
                /* Tag format version = X.Y.Z+PATCH
                 *   - Z is forced to 0 unless this is a patch tag or a STDPeriph Lib
                 */
                return new StringBuilder()
                    .append(tagMatcher.group(1)).append(".")
                    .append(tagMatcher.group(2)).append(".")
                    .append((isPatchTag || (getType().equals(Type.STD_PERIPH_LIB))) ? tagMatcher.group(3) : "0")
                    .append(tagMatcher.group(4))
                    .toString();
            } else if (format.equals(TagFormat.SCRIPT)) {
                /* Tag format version = vXYZPATCH
                 *   - Z is forced to 0 unless this is a patch tag or a STDPeriph Lib
                 */
                return new StringBuilder()
                    .append("v").append(tagMatcher.group(1))
                    .append(tagMatcher.group(2))
                    .append((isPatchTag || (getType().equals(Type.STD_PERIPH_LIB))) ? tagMatcher.group(3) : "0")
                    .append(tagMatcher.group(4))
                    .toString();
            }
        }
        
        return null;
    }
    
    /**
     * A non-empty name alone decides the result: if it doesn't match, null comes back without
     * looking at archive names. Archive names are used only when the name is null or empty, and
     * they need a release archive even for a patch tag.
     */
    private String getTag(TagFormat format, boolean isPatchTag) {
        /* Format = FW.<FwName>.<Major>.<Minor>.<Patch>*, e.g :
         *    - "FW.STM32F37x.1.0.0"
         */
        if (getName() != null && !getName().isEmpty()) {
            // The third group is a single digit, and any non-space text right after it becomes the
            // suffix group.
            Matcher matcher = Pattern.compile("^\\s*FW\\.[^\\.]+\\.(\\d+)\\.(\\d+)\\.(\\d)(\\S*)\\s*$") //$NON-NLS-1$
                    .matcher(getName());
            return formatTag(format, matcher, isPatchTag);
        }
        
        /* Format = <FwName>_[vV]<Major><Minor><Patch>*\\.zip
         * e.g.   = STM32Cube_FW_F1_V160.zip
         */
        if (getReleaseFileName() != null) {
            if (!isPatchTag) {
                // The greedy middle group leaves one digit at each end, so
                // "STM32Cube_FW_F1_V1110.zip" splits into 1, 11 and 0, and UI gives "1.11.0".
                Matcher matcher = Pattern.compile("^\\s*\\S+_[vV](\\d)(\\d+)(\\d)(\\S*)\\.zip\\s*$") //$NON-NLS-1$
                        .matcher(getReleaseFileName()); 
                return formatTag(format, matcher, isPatchTag);         
            } else {
                if (getPatchFileName() != null) {
                    // Patch tags read the patch archive name with the same pattern and keep its
                    // third digit.
                    Matcher matcher = Pattern.compile("^\\s*\\S+_[vV](\\d)(\\d+)(\\d)(\\S*)\\.zip\\s*$") //$NON-NLS-1$
                            .matcher(getPatchFileName()); 
                    return formatTag(format, matcher, isPatchTag);         
                }
            }
        }
        
        return null;
    }
    
    private String getBaseReleaseTag(TagFormat format) {
        return getTag(format, false);
    }
    
    /**
     * Returns null before any matching when no usable patch file name exists.
     */
    private String getPatchTag(TagFormat format) {
        if (getPatchFileName() != null) {
            return getTag(format, true);
        }
        
        return null;
    }
    
    /**
     * Gives the patch tag when a patch name is set, and the base release tag otherwise;
     * getBrandName calls it with the UI format.
     */
    public String getLastTag(TagFormat format) {
        if (hasPatch()) {
            return getPatchTag(format);
        } else {
            return getBaseReleaseTag(format);
        }
    }
}
