/*
 * Holds the access flags, owner, four optional passwords and a list of fine-grained permissions
 * for one item, and answers access questions about them. Most setters change a flag or password
 * only when canModifySecurity or overrideSecurity is true. The two initialiseFNClientPermissions
 * methods set overrideSecurity for their duration and restore it in a finally block, so their
 * settings get past those guards. The permission list is created lazily and keyed by permission
 * type, case-insensitive name and name type, so add and remove match entries the same way. Copies,
 * the signature string and equals/hashCode all build on the flag, owner, password and fnSystem
 * fields.
 */
package ji.secure;

import java.util.ArrayList;
import java.util.List;

import ji.util.jiUtilSimple;

import valritor.util.jiFilenetProduct;

public class jiItemSecurity {
    /**
     * Model codes accepted by getValidModel and compared in isOwner; any other value is treated as
     * ANNOTATION_SECURITY_SIMPLE.
     */
    public static final int ANNOTATION_SECURITY_SIMPLE = 1;
    public static final int ANNOTATION_SECURITY_EXTENDED = 2;
    private boolean canRead = false;
    private boolean canModify = false;
    private boolean canModifySecurity = false;
    private boolean canExecute = false;
    private boolean canPrint = false;
    private boolean canCreate = false;
    private boolean canDelete = false;
    private String owner;
    /**
     * When true, every guarded setter applies its value even if canModifySecurity is false; it is
     * not part of equals, hashCode or the signature.
     */
    private boolean overrideSecurity = false;
    private String passwordRead = null;
    private String passwordModify = null;
    private String passwordOnSecurity = null;
    private String passwordOnText = null;
    /**
     * Last value passed to initialiseFNClientPermissions(String), stored as given, including null
     * or an unrecognised level.
     */
    private String fnClientPermission = "none";
    /**
     * Compared against jiFilenetProduct.FILENET_IS in isOwner, and included in equals, hashCode
     * and the signature.
     */
    private int fnSystem = 0;
    /**
     * Stays null until the first add or remove call; readers treat null as an empty list.
     */
    private java.util.List<jiItemPermission> fnSecurityPermissions = null;

    /**
     * The passwords are left out, so the text shows only the seven flags and the owner.
     */
    public String toString() {
        return "READ=" + canRead + ", MODIFY=" + canModify +
                ", MODIFYSECURITY=" + canModifySecurity + ", EXECUTE=" + canExecute + ", PRINT=" +
                canPrint + ", CREATE=" + canCreate + ", DELETE=" + canDelete + ", OWNER=" + owner;
    }

    /**
     * constructor to create object with all permissions with no passwords
     * @param system int
     */
    public jiItemSecurity(int system) {
        // Fills all seven flags with true and leaves owner and all four passwords null.
        this(true, true, true, true, true, true, true, null, null, null, null, null,
             system);
    }

    /**
     * Bit flags used by setSimpleSecurityOptions and getSimpleSecurityOptions; VIEW_AND_PRINT is 1
     * | 2 = 3.
     */
    public static final int READ = 1;
    public static final int PRINT = 2;
    public static final int VIEW_AND_PRINT = (READ | PRINT);

    /**
     * Each boolean adds 1231 or 1237, the values Boolean.hashCode uses, and null strings add 0.
     * The fields match those compared in equals, so equal objects hash alike; the permission list,
     * overrideSecurity and fnClientPermission are in neither.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( (canCreate) ? 1231 : 1237);
        result = prime * result + ( (canDelete) ? 1231 : 1237);
        result = prime * result + ( (canExecute) ? 1231 : 1237);
        result = prime * result + ( (canModify) ? 1231 : 1237);
        result = prime * result + ( (canModifySecurity) ? 1231 : 1237);
        result = prime * result + ( (canPrint) ? 1231 : 1237);
        result = prime * result + ( (canRead) ? 1231 : 1237);
        result = prime * result + fnSystem;
        result = prime * result + ( (owner == null) ? 0 : owner.hashCode());
        result = prime * result +
                ( (passwordModify == null) ? 0 : passwordModify.hashCode());
        result = prime * result +
                ( (passwordOnSecurity == null) ? 0 : passwordOnSecurity.hashCode());
        result = prime * result +
                ( (passwordOnText == null) ? 0 : passwordOnText.hashCode());
        result = prime * result +
                ( (passwordRead == null) ? 0 : passwordRead.hashCode());
        return result;
    }


    public boolean equals(java.lang.Object obj) {

        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison rather than instanceof, so an instance of a subclass never equals
        // a plain jiItemSecurity.
        if (getClass() != obj.getClass())
            return false;
        final jiItemSecurity other = (jiItemSecurity) obj;

        if (this.canCreate != other.canCreate)
            return false;

        if (this.canDelete != other.canDelete)
            return false;

        if (this.canExecute != other.canExecute)
            return false;

        if (this.canModify != other.canModify)
            return false;

        if (this.canModifySecurity != other.canModifySecurity)
            return false;

        if (this.canPrint != other.canPrint)
            return false;

        if (this.canRead != other.canRead)
            return false;

        if (this.fnSystem != other.fnSystem)
            return false;

        // Owner and password comparisons are case-sensitive and treat two nulls as equal, unlike
        // isOwner, which ignores case.
        if (owner == null) {
            if (other.owner != null)
                return false;
        } else if (!owner.equals(other.owner))
            return false;

        if (passwordModify == null) {
            if (other.passwordModify != null)
                return false;
        } else if (!passwordModify.equals(other.passwordModify))
            return false;

        if (passwordOnSecurity == null) {
            if (other.passwordOnSecurity != null)
                return false;
        } else if (!passwordOnSecurity.equals(other.passwordOnSecurity))
            return false;

        if (passwordOnText == null) {
            if (other.passwordOnText != null)
                return false;
        } else if (!passwordOnText.equals(other.passwordOnText))
            return false;

        if (passwordRead == null) {
            if (other.passwordRead != null)
                return false;
        } else if (!passwordRead.equals(other.passwordRead))
            return false;

        return true;
    }

    /**
     * Stores the values unguarded; the canModifySecurity checks apply only to the setters.
     */
    public jiItemSecurity(boolean canRead, boolean canModify,
                          boolean canModifySecurity,
                          boolean canExecute, boolean canPrint,
                          boolean canCreate, boolean canDelete,
                          String owner, String passwordRead,
                          String passwordModify,
                          String passwordOnSecurity,
                          String passwordOnText,
                          int fnSystem) {
        this.fnSystem = fnSystem;
        this.canRead = canRead;
        this.canModify = canModify;
        this.canModifySecurity = canModifySecurity;
        this.canExecute = canExecute;
        this.canPrint = canPrint;
        this.owner = owner;
        this.passwordRead = passwordRead;
        this.passwordModify = passwordModify;
        this.passwordOnSecurity = passwordOnSecurity;
        this.passwordOnText = passwordOnText;
        this.canCreate = canCreate;
        this.canDelete = canDelete;
    }


    /**
     * Returns true only when p is appended as a new entry. When an entry with the same type, name
     * (ignoring case) and nameType exists, its id, level and state are overwritten in place and
     * false is returned. The stored entry keeps its own name casing and p is not kept.
     */
    public final boolean addSecurityPermission(jiItemPermission p) {
        boolean ret = false;
        if (fnSecurityPermissions == null) {
            fnSecurityPermissions = new java.util.ArrayList();
        }

        boolean found = false;
        for (int i = 0; i < fnSecurityPermissions.size(); i++) {
            jiItemPermission perm = fnSecurityPermissions.get(i);
            if (perm.permissionType == p.permissionType) {
                // A null name matches only another null name with the same nameType. For example,
                // names "Editors" and "editors" with equal type and nameType match, but "Editors"
                // never matches null.
                if (perm.name != null && p.name != null) {
                    if (perm.name.toLowerCase().equals(p.name.toLowerCase()) &&
                        perm.nameType == p.nameType) {
                        perm.permissionId = p.permissionId;
                        perm.permissionLevel = p.permissionLevel;
                        // Copying state also replaces a deleted mark, so re-adding a permission
                        // that was soft-removed brings the existing entry back.
                        perm.state = p.state;
                        found = true;
                        break;
                    }
                } else if (perm.name == null && p.name == null && perm.nameType == p.nameType) {
                    perm.permissionId = p.permissionId;
                    perm.permissionLevel = p.permissionLevel;
                    perm.state = p.state;
                    found = true;
                    break;
                }
            }
        }

        if (found == false) {
            fnSecurityPermissions.add(p);
            ret = true;
        }

        return ret;
    }

    public final boolean removeSecurityPermissionPermanently(jiItemPermission p) {
        return doRemoveSecurityPermission(p, true);
    }

    public final boolean removeSecurityPermission(jiItemPermission p) {
        return doRemoveSecurityPermission(p, false);
    }

    /**
     * Only the first entry matching on type, case-insensitive name and nameType is affected; true
     * means one was found. Permanent removal drops it from the list, otherwise it stays with its
     * state marked deleted.
     */
    private final boolean doRemoveSecurityPermission(jiItemPermission p,
            boolean isPermanent) {
        boolean ret = false;
        // Creates the list even though this call can only remove, so a remove on a fresh object
        // leaves an empty, non-null list.
        if (fnSecurityPermissions == null) {
            fnSecurityPermissions = new java.util.ArrayList();
        }
        for (int i = 0; i < fnSecurityPermissions.size(); i++) {
            jiItemPermission perm = fnSecurityPermissions.get(i);
            if (perm.permissionType == p.permissionType) {
                if (perm.name != null && p.name != null) {
                    if (perm.name.toLowerCase().equals(p.name.toLowerCase()) &&
                        perm.nameType == p.nameType) {
                        if (isPermanent) {
                            // Returning at once after remove(i) means the shifted indexes are
                            // never iterated.
                            fnSecurityPermissions.remove(i);
                        }
                        else {
                            // state 3 marks the permission as deleted
                            perm.state = jiItemPermission.STATUS_DELETED;
                        }
                        return true;
                    }
                } else if (perm.name == null && p.name == null && perm.nameType == p.nameType) {
                    if (isPermanent) {
                        fnSecurityPermissions.remove(i);
                    }
                    else {
                        perm.state = jiItemPermission.STATUS_DELETED;
                    }
                    return true;
                }
            }
        }

        return ret;

    }

    public void showSec() {
        if (fnSecurityPermissions != null) {
            for (int i = 0; i < fnSecurityPermissions.size(); i++) {
                jiItemPermission jip = fnSecurityPermissions.get(i);
            }
        }
    }


    /**
     * Builds a new list of entries of the given type, skipping those marked STATUS_DELETED; an
     * absent list gives an empty result.
     */
    public final java.util.List<jiItemPermission>
    getSecurityPermissionsByPermissionType(int permissionType) {
        java.util.List<jiItemPermission> v = new java.util.ArrayList();
        if (fnSecurityPermissions != null) {

            for (int i = 0; i < fnSecurityPermissions.size(); i++) {
                jiItemPermission perm = fnSecurityPermissions.get(i);
                if (perm.permissionType == permissionType &&
                    perm.state != jiItemPermission.STATUS_DELETED) {
                    v.add(perm);
                }
            }
        }
        return v;
    }

    /**
     * Returns the stored list itself when it exists, so changes the caller makes alter this
     * object; deleted-marked entries are included. When no list exists, a fresh empty list is
     * returned that is not attached.
     */
    public final java.util.List<jiItemPermission> getCompoundSecurityPermissions() {
        if (fnSecurityPermissions != null)
            return fnSecurityPermissions;
        else
            return new java.util.ArrayList();
    }


    public final void setOverrideSecurity(boolean b) {
        overrideSecurity = b;
    }

    /**
     * Maps any model code to a supported one. For example, 2 returns 2, while 0 or 5 return
     * ANNOTATION_SECURITY_SIMPLE (1).
     */
    public static final int getValidModel(int v) {
        switch (v) {
        case ANNOTATION_SECURITY_EXTENDED:
            return v;
        default:
            return ANNOTATION_SECURITY_SIMPLE;
        }
    }

    /**
     * Sets canRead and canPrint from the bits of op, clearing any bit not present. For example, op
     * = 2 gives canRead false and canPrint true. Nothing changes unless the guard passes.
     */
    public final void setSimpleSecurityOptions(int op) {
        if (canModifySecurity || overrideSecurity) {
            if ( (op & READ) == READ) {
                canRead = true;
            } else
                canRead = false;

            if ( (op & PRINT) == PRINT) {
                canPrint = true;
            } else
                canPrint = false;
        }
    }

    /**
     * Inverse of setSimpleSecurityOptions. For example, canRead true and canPrint false gives 1.
     */
    public final int getSimpleSecurityOptions() {
        int op = 0;
        if (canRead)
            op = op | READ;

        if (canPrint)
            op = op | PRINT;

        return op;
    }


    public final void setPasswordRead(String v) {
        if (canModifySecurity || overrideSecurity) {
            passwordRead = v;
        }
    }

    /**
     * A null password is returned as the empty string, so callers cannot tell an unset password
     * from an empty one.
     */
    public final String getPasswordRead() {
        if (passwordRead != null)
            return passwordRead;
        else
            return "";
    }

    public final void setPasswordModify(String v) {
        if (canModifySecurity || overrideSecurity) {
            passwordModify = v;
        }
    }

    public final String getPasswordModify() {
        if (passwordModify != null)
            return passwordModify;
        else
            return "";
    }

    public final void setPasswordOnSecurity(String v) {
        if (canModifySecurity || overrideSecurity) {
            passwordOnSecurity = v;
        }
    }

    public final String getPasswordOnSecurity() {
        if (passwordOnSecurity != null)
            return passwordOnSecurity;
        else
            return "";
    }

    public final void setPasswordOnText(String v) {
        if (canModifySecurity || overrideSecurity) {
            passwordOnText = v;
        }
    }

    public final String getPasswordOnText() {
        if (passwordOnText != null)
            return passwordOnText;
        else
            return "";
    }


    public final void setRead(boolean canRead) {
        if (canModifySecurity || overrideSecurity) {
            this.canRead = canRead;
        }
    }

    public final boolean isRead() {
        return canRead;
    }


    public final void setModify(boolean canModify) {
        if (canModifySecurity || overrideSecurity) {
            this.canModify = canModify;
        }
    }

    public final boolean isModify() {
        return canModify;
    }

    public final void setModifySecurity(boolean canModifySecurity) {
        // Checks the current field, not the parameter that shadows it. Once canModifySecurity is
        // set false without an override, no guarded setter, including this one, can change
        // anything until overrideSecurity is set.
        if (this.canModifySecurity || overrideSecurity) {
            this.canModifySecurity = canModifySecurity;
        }
    }

    public final boolean isModifySecurity() {
        return canModifySecurity;
    }

    /**
     * First returns false when jiUtilSimple.isFileNET accepts annType and fnSystem equals
     * FILENET_IS. With an owner set, the user must match it ignoring case: owner "Admin" and user
     * "ADMIN" gives true, and a null user gives false. With no owner, only the extended model
     * denies ownership, so any user owns an item under the simple model.
     */
    public final boolean isOwner(String user, int modelType, String annType) {
        if (jiUtilSimple.isFileNET(annType) &&
            fnSystem == jiFilenetProduct.FILENET_IS)
            return false;

        if (owner != null) {
            if (user != null) {
                if (owner.toLowerCase().equals(user.toLowerCase())) {
                    return true;
                }
                return false;
            } else
                return false;
        } else {
            if (modelType == jiItemSecurity.ANNOTATION_SECURITY_EXTENDED) {
                return false;
            } else
                return true;
        }
    }


    public final void setExecute(boolean canExecute) {
        if (canModifySecurity || overrideSecurity) {
            this.canExecute = canExecute;
        }
    }

    public final boolean isExecute() {
        return canExecute;
    }

    public final void setPrint(boolean canPrint) {
        if (canModifySecurity || overrideSecurity) {
            this.canPrint = canPrint;
        }
    }

    public final boolean isPrint() {
        return canPrint;
    }

    public final void setCreate(boolean canCreate) {
        if (canModifySecurity || overrideSecurity) {
            this.canCreate = canCreate;
        }
    }

    public final boolean isCreate() {
        return canCreate;
    }

    public final void setDelete(boolean canDelete) {
        if (canModifySecurity || overrideSecurity) {
            this.canDelete = canDelete;
        }
    }

    public final boolean isDelete() {
        return canDelete;
    }


    /**
     * Unlike the flag and password setters, owner changes are not guarded by canModifySecurity.
     */
    public final void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Returns the empty string whenever jiUtilSimple.isEmpty reports the owner as empty; otherwise
     * the stored value.
     */
    public final String getOwner() {
        if (jiUtilSimple.isEmpty(owner))
            return "";
        else
            return owner;
    }

    /**
     * Read, print and execute are always enabled here, the other three flags come from the
     * arguments, all passwords are cleared and canCreate is untouched. The finally block restores
     * the caller's override even if a setter throws.
     */
    public final void initialiseFNClientPermissions(boolean canModify, boolean canModifySecurity,
            boolean canDelete) {
        boolean tmpOverride = overrideSecurity;
        try {
            overrideSecurity = true;
            setRead(true);
            setPrint(true);
            setExecute(true);
            setModify(canModify);
            setModifySecurity(canModifySecurity);
            setDelete(canDelete);
            setPasswordRead(null);
            setPasswordModify(null);
            setPasswordOnSecurity(null);
            setPasswordOnText(null);
        } finally {
            overrideSecurity = tmpOverride;
        }
    }

    /**
     * Starts from a baseline of read and execute only, with all passwords cleared, then widens it
     * by level, compared ignoring case. "none" adds print; "change" and "admin" both add modify,
     * print, delete and modifySecurity. A null or unrecognised level keeps the baseline, and
     * canCreate is never touched.
     */
    public final void initialiseFNClientPermissions(String fnSecurity) {
        fnClientPermission = fnSecurity;
        boolean tmpOverride = overrideSecurity;
        try {
            overrideSecurity = true;
            setRead(true);
            setModify(false);
            setExecute(true);
            setPrint(false);
            setDelete(false);
            setModifySecurity(false);
            setPasswordRead(null);
            setPasswordModify(null);
            setPasswordOnSecurity(null);
            setPasswordOnText(null);

            if (fnSecurity != null) {
                if (fnSecurity.toLowerCase().equals("none".toLowerCase())) {
                    setModify(false);
                    setPrint(true);
                    setDelete(false);
                    setModifySecurity(false);

                } else if (fnSecurity.toLowerCase().equals("change".
                        toLowerCase())) {
                    // setModifySecurity(true) succeeds here even though the baseline just cleared
                    // it, because overrideSecurity is still true at this point.
                    setModify(true);
                    setPrint(true);
                    setDelete(true);
                    setModifySecurity(true);

                } else if (fnSecurity.toLowerCase().equals("admin".
                        toLowerCase())) {
                    setModify(true);
                    setPrint(true);
                    setDelete(true);
                    setModifySecurity(true);
                }

            }
        } finally {
            overrideSecurity = tmpOverride;
        }
    }

    public final String getFNClientPermission() {
        return fnClientPermission;
    }

    /**
     * The new list holds the same permission objects, so editing an entry in place affects both
     * objects; only adding or removing entries is independent. overrideSecurity is carried over,
     * unlike in getBackupCopy.
     */
    public final jiItemSecurity getCopy() {
        jiItemSecurity sec = new jiItemSecurity(
                                 canRead, canModify, canModifySecurity, canExecute, canPrint,
                                 canCreate, canDelete, owner, passwordRead, passwordModify,
                                 passwordOnSecurity, passwordOnText, fnSystem);
        sec.overrideSecurity = this.overrideSecurity;
        if (fnSecurityPermissions != null)
            sec.fnSecurityPermissions = new java.util.ArrayList(fnSecurityPermissions);


        return sec;
    }


    /**
     * Concatenates every field's text form with no separators, so a null owner or password appears
     * as "null". Each permission's signature is appended in list order, including entries marked
     * deleted.
     */
    public String getSignature() {
        StringBuffer sb = new StringBuffer("");
        sb.append("" + canRead);
        sb.append("" + canModify);
        sb.append("" + canModifySecurity);
        sb.append("" + canExecute);
        sb.append("" + canPrint);
        sb.append("" + canCreate);
        sb.append("" + canDelete);
        sb.append("" + owner);
        sb.append("" + passwordRead);
        sb.append("" + passwordModify);
        sb.append("" + passwordOnSecurity);
        sb.append("" + passwordOnText);
        sb.append("" + fnSystem);
        if (fnSecurityPermissions != null) {

            for (int i = 0; i < fnSecurityPermissions.size(); i++) {
                jiItemPermission perm = fnSecurityPermissions.get(i);
                sb.append("" + perm.getSignature());
            }
        }
        return sb.toString();
    }


    /**
     * Same as getCopy except overrideSecurity is not copied, so the backup starts with it false
     * and its guarded setters depend on canModifySecurity alone.
     */
    public final jiItemSecurity getBackupCopy() {
        jiItemSecurity sec = new jiItemSecurity(
                                 canRead, canModify, canModifySecurity, canExecute, canPrint,
                                 canCreate, canDelete, owner, passwordRead, passwordModify,
                                 passwordOnSecurity, passwordOnText, fnSystem);
        if (fnSecurityPermissions != null)
            sec.fnSecurityPermissions = new java.util.ArrayList(fnSecurityPermissions);
        return sec;
    }
}
