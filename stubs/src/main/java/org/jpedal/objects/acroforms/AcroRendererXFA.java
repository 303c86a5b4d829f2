// Stand-in for JPedal's XFA form renderer (org.jpedal.objects.acroforms.AcroRendererXFA), which
// OpenViewerFX 7.12.28 does not hold: the AcroForm renderer of OpenViewerFX, under the type that
// the XFA classes take.
package org.jpedal.objects.acroforms;

public class AcroRendererXFA extends AcroRenderer {
}
