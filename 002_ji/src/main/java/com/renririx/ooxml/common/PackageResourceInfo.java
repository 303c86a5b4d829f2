/*
 * Describes an image stored inside an OPC package. A relationship id is resolved through the
 * RelationshipManager to a target part name. That name supplies both the stream, read from the
 * PackageReader, and the image type code chosen from its extension at construction.
 */
package com.renririx.ooxml.common;

import com.renririx.opc.PackageReader;
import com.renririx.opc.Relationship;
import com.renririx.opc.RelationshipManager;

import java.io.InputStream;

public class PackageResourceInfo extends ResourceInfo
{

    PackageReader pr;
    RelationshipManager rm;
    private String resourceURL;

    public PackageResourceInfo(PackageReader pr, RelationshipManager rm, String resourceURL) {
        this.pr = pr;
        this.rm = rm;
        this.resourceURL = resourceURL;
        // The type is fixed here from the relationship target, so the relationship must already be
        // resolvable when the object is built.
        this.imgType = getType(resourceURL);
    }

    private int getType(String zorg_filename) {
        int type_image = -1;
        String imageFileName = getImageFileName();
        if (imageFileName == null) {
            return type_image;
        }

        // Each extension must occur after the first character of the name. Checks run in order, so
        // "pic.tiff" matches "tiff" for code 3 before "tif" is tried, and names with no listed
        // extension keep -1.
        if (imageFileName.toLowerCase().indexOf("emf") > 0) {
            type_image = 1;
        } else if (imageFileName.toLowerCase().indexOf("wmf") > 0) {
            type_image = 2;
        } else if (imageFileName.toLowerCase().indexOf("tiff") > 0) {
            type_image = 3;
        } else if (imageFileName.toLowerCase().indexOf("tif") > 0) {
            type_image = 4;
        } else if (imageFileName.toLowerCase().indexOf("bmp") > 0) {
            type_image = 5;
        } else if (imageFileName.toLowerCase().indexOf("gif") > 0) {
            type_image = 9;
        } else if (imageFileName.toLowerCase().indexOf("jpg") > 0) {
            type_image = 8;
        } else if (imageFileName.toLowerCase().indexOf("jpeg") > 0) {
            type_image = 7;
        } else if (imageFileName.toLowerCase().indexOf("png") > 0) {
            type_image = 6;
        }
        return type_image;
    }

    @Override
    public synchronized InputStream getInputStream() {
        return pr.getInputStream(getImageFileName());
    }

    private String getImageFileName() {
        // Gives null when there is no manager, when the id is null or empty, or when the
        // relationship has no target.
        if (rm != null && this.resourceURL != null && !this.resourceURL.equals("")) {
            Relationship rel = rm.getRelationship(this.resourceURL);
            if (rel.getTarget() != null) {
                return rel.getTarget();
            }
        }
        return null;
    }

    @Override
    public void dispose() {
    }

    @Override
    public String getIdAsString() {
        // The id joins the manager's path with the relationship id.
        return rm.getPath() + resourceURL;
    }

    @Override
    public int getImgType() {
        return imgType;
    }

}
