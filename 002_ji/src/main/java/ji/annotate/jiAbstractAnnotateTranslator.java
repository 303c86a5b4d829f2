package ji.annotate;

import java.util.ArrayList;
import java.util.List;

import ji.awt.jiKeyEnumeration;
import ji.secure.jiItemPermission;
import ji.secure.jiItemSecurity;

import valritor.logging.jiLogManager;

/**
 * Runs after a save: it clears status flags and drops deleted annotations and deleted permissions.
 */
public abstract class jiAbstractAnnotateTranslator implements ji.annotate.api.jiAnnotateTranslator {
	/* (non-Javadoc)
	 * @see ji.annotate.api.jiAnnotateTranslator#postProcess(ji.annotate.api.jiAnnotations, int, boolean, java.lang.String)
	 */
	@Override
	public void postProcess(final ji.annotate.api.jiAnnotations annots, final int dir, final boolean pageRotationOnly, final String logger) {
		//remove deleted annotations
		annots.removeDeletedAnnotations();

		jiKeyEnumeration e1 = annots.getCompoundKeys();

		ji.annotate.api.jiAnnotationItem annotItem;
		int status;
		while (e1.hasMoreElements()) {
			annotItem = annots.getAnnotation(e1.nextElement());

			final boolean justCreated = annotItem.isJustCreated();

			// Annotations that were just created are left untouched.
			if (justCreated) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
					jiLogManager.logText(logger, "No postprocessing of annotation: " + annotItem);
				}
				continue;
			}

			// In page-rotation-only mode, only page-rotation annotations are processed.
			if (pageRotationOnly) {
				final boolean pageRotationAnnot = annotItem.isPageRotationAnnotation();
				if (!pageRotationOnly || (pageRotationOnly && pageRotationAnnot)) {
					// continue
				} else {
					continue; //skip this annotation
				}
			}

			status = annotItem.getStatus();

			// added (1) or modified (2): set to none (0) to show that it has been saved
			if (status == jiAnnotationItem.STATUS_CHANGED
				|| status == jiAnnotationItem.STATUS_NEW) {
				annotItem.setStatus(jiAnnotationItem.STATUS_NO_CHANGE);
			}

			//an annotation has been saved, now remove any deleted permissions
			final jiItemSecurity perms = annotItem.getItemSecurity();

			// only when translating to the external representation (1)
			if (perms != null && dir == 1) {
				final List vecEntries = perms.getCompoundSecurityPermissions();
				final int vecSize = vecEntries.size();
				final List tmprmvItems = new ArrayList();
				jiItemPermission p;
				// Removals are collected and applied after the loop, so the indexes stay valid
				// while iterating.
				for (int i = 0; i < vecSize; i++) {
					p = (jiItemPermission) vecEntries.get(i);
					switch (p.state) {

					// added or modified: set to none
					case jiItemPermission.STATUS_CHANGED:
					case jiItemPermission.STATUS_NEW:
						p.state = jiItemPermission.STATUS_NO_CHANGE;
						break;

					// deleted: remove permission
					case jiItemPermission.STATUS_DELETED:
						tmprmvItems.add(p);
						break;

					}
				}
				vecEntries.removeAll(tmprmvItems);
			}
		}
	}

}
