/*
 * Classifies a character property exception's modifier list as a revision. The constructor walks
 * the modifiers once, in order, and reads Isbt and the three Rsid values from their arguments. It
 * keeps in Changes only the modifiers that come before the first 2049 or 51849 opcode, then
 * derives Type from what it saw. The run mapper builds one of these per run and checks Type to
 * drop deleted text or colour it red.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.util.ByteUtils;

import java.util.ArrayList;
import java.util.Date;

public class RevisionData {

    /**
     * Holds one of the REV_ constants, and stays REV_NoRevision (0) when the no-argument
     * constructor is used.
     */
    public int Type;
    public int Isbt;
    public Date Dttm;
    public ArrayList Changes; // of SinglePropertyModifier
    public int RsidDel;
    public int RsidProp;
    public int Rsid;

    public static final int REV_NoRevision = 0;
    public static final int REV_Inserted = 1;
    public static final int REV_Deleted = 2;
    public static final int REV_Changed = 3;

    public RevisionData() {
        Changes = new ArrayList();
    }

    public RevisionData(CharacterPropertyExceptions properties) {
        Changes = new ArrayList();
        // Turns false at the first 2049 or 51849 opcode; that opcode and every later one are then
        // left out of Changes. A false value afterwards means a revision mark was found.
        boolean addOp = true;
        for (int j = 0; j < properties.grpprl.size(); j++) {
            SinglePropertyModifier op = properties.grpprl.get(j);
            switch (op.OpCode) {
                case 2048:
                    Type = REV_Deleted;
                    break;
                case 2049:
                    addOp = false;
                    break;
                case 18436:
                    Isbt = ByteUtils.ToInt16(op.Arguments, 0);
                    break;
                case 51849:
                    // Isbt at offset 1, followed by 4 bytes
                    addOp = false;
                    Isbt = ByteUtils.ToInt16(op.Arguments,1);
                    byte[] rsid = new byte[4];
                    System.arraycopy(op.Arguments,3,rsid,0,4);

                    Dttm = new Date();


                    break;
                case 26647:
                    RsidDel = ByteUtils.ToInt32(op.Arguments, 0);
                    break;
                case 26629:
                    Dttm = new Date();
                    break;
                case 26645:
                    RsidProp = ByteUtils.ToInt32(op.Arguments, 0);
                    break;
                case 26646:
                    Rsid = ByteUtils.ToInt32(op.Arguments, 0);
                    break;
            }
            if (addOp) {
                Changes.add(op);
            }
        }
        // Opcodes 2101, 2049, 19011 leave only 2101 in Changes, giving REV_Changed. Opcodes 2049,
        // 2101 leave Changes empty, giving REV_Inserted. A 2048 anywhere keeps REV_Deleted, even
        // though that opcode may itself sit in Changes.
        if (Type != REV_Deleted) {
            if (addOp) {
                // No revision mark found
                Type = REV_NoRevision;
            } else {
                if (Changes.size() > 0) {
                    // Contains other property modifiers besides the revision mark
                    Type = REV_Changed;
                } else {
                    // Only the revision mark itself
                    Type = REV_Inserted;
                    Changes.clear();
                }
            }
        }

    }
}
