/*
 * Classifies how a PDF content stream uses colour. Operators are fed one at a time to process,
 * which keeps a single running state in col: no colour operators seen, monochrome, grey or colour.
 * Fill colour operators, colour space selections and inline image headers can each move that
 * state, and getPixelDepth turns it into a bit depth. Once the state holds the value 2, shared by
 * COL and UNKNOWN, process ignores every later operator.
 */
package ji.server.pdf.splitter;

import java.io.IOException;
import java.util.List;

import pdf.cos.COSName;
import pdf.cos.COSNumber;
import pdf.util.ImageParameters;
import pdf.util.PDFOperator;
import pdf.util.operator.OperatorProcessor;

class ColorGatherer extends OperatorProcessor
{

    public static final int NO_COLOR_OPS=-1;
    public static final int MONO=0;
    public static final int GRAY=1;
    public static final int COL=2;

    /**
     * Starts at NO_COLOR_OPS, so a stream with no recognised colour operator reports a depth of
     * -1.
     */
    private int col=NO_COLOR_OPS;
    /**
     * UNKNOWN has the same value as COL, so a test against either matches both, and getPixelDepth
     * reports it as 24.
     */
    public static final int UNKNOWN=2;


    /**
     * Maps the state to bits per pixel: 1 for MONO, 8 for GRAY, 24 for COL or UNKNOWN, and -1 when
     * nothing was seen.
     */
    public int getPixelDepth()
    {
        switch (col)
        {
            case NO_COLOR_OPS:
            {
                return -1;
            }
            case MONO: return 1;
            case GRAY: return 8;
            case COL: return 24;
            default:return 24;
        }
    }

    private boolean grey(float r,float g,float b)
    {
        return r==g&&g==b;
    }

    /**
     * Only cyan, magenta and yellow are summed and k is ignored, so (0,0,0,0.4) counts as grey.
     */
    private boolean grey(float c,float m,float y,float k) { return (c+m+y==0); }

    /**
     * Called only after grey has shown the three components are equal, so a sum of 0 or 3 means
     * pure black (0,0,0) or pure white (1,1,1).
     */
    private boolean bwopt(float r,float g,float b)
    {
        return (r+g+b==0||r+g+b==3);
    }

    /**
     * Black or white in CMYK is judged by k alone, which must be exactly 0 or 1.
     */
    private boolean bwopt(float c,float m,float y,float k)
    {
        return (k==0||k==1);
    }

    private boolean bwopt(float v)
    {
        return (v==0||v==1);
    }

    /**
     * Returns the new state rather than setting it. Three operands are read as RGB and four as
     * CMYK, and any other count yields UNKNOWN. A non-COSNumber operand throws ClassCastException,
     * which process catches.
     */
    private int testColor(List args) {
        int answer = UNKNOWN;
        if (args.size() == 3) {
            COSNumber arg0 = (COSNumber) args.get(0);
            COSNumber arg1 = (COSNumber) args.get(1);
            COSNumber arg2 = (COSNumber) args.get(2);
            float r = arg0.floatValue();
            float g = arg1.floatValue();
            float b = arg2.floatValue();
            if (col == UNKNOWN || !grey(r, g, b)) {
                answer = COL;
            }
            else
            {
                // A GRAY state never falls back to MONO. With col at GRAY, rg 1 1 1 stays GRAY,
                // while from MONO or NO_COLOR_OPS it gives MONO.
                if (col != GRAY && bwopt(r, g, b))
                {
                    answer = MONO;
                }
                else
                {
                    answer = GRAY;
                }
            }
        }
        else if (args.size() == 4)
        {
            COSNumber arg0 = (COSNumber) args.get(0);
            COSNumber arg1 = (COSNumber) args.get(1);
            COSNumber arg2 = (COSNumber) args.get(2);
            COSNumber arg3 = (COSNumber) args.get(3);
            float c = arg0.floatValue();
            float m = arg1.floatValue();
            float y = arg2.floatValue();
            float k = arg3.floatValue();
            if (col == UNKNOWN || !grey(c, m, y, k))
            {
                answer = COL;
            }
            else
            {
                if (col != GRAY && bwopt(c, m, y, k)) {
                    answer = MONO;
                }
                else
                {
                    answer = GRAY;
                }
            }
        }
        return answer;
    }

    /**
     * Operator names are matched ignoring case, so stroke forms such as RG, K, G, CS, SC and SCN
     * are handled like their fill forms.
     */
    public void process(PDFOperator operator, List operands) throws IOException
    {
        // Once colour is found, nothing later can change the result, so the rest of the stream is
        // skipped.
        if (col==UNKNOWN||col==COL) return;
        // Any failure, such as a non-numeric operand, sets the state to UNKNOWN, which ends
        // further classification.
        try
        {
            if (operands.size() > 0) {
                if (operands.size() == 3 && operator.getOperation().equalsIgnoreCase("rg")) {
                    col = testColor(operands);
                    return;
                } else if (operands.size() == 4 && operator.getOperation().equalsIgnoreCase("k")) {
                    col = testColor(operands);
                    return;
                } else if (operands.size() == 1 && operator.getOperation().equalsIgnoreCase("g")) {
                    if (col == UNKNOWN) {
                        return;
                    }
                    // For example, starting from MONO, g 0.5 gives GRAY while g 0 or g 1 keeps
                    // MONO. Starting from GRAY, any value keeps GRAY.
                    float g = ((COSNumber) operands.get(0)).floatValue();
                    if (col == GRAY || !bwopt(g))
                    {
                        col = GRAY;
                    }
                    else
                    {
                        col = MONO;
                    }
                    return;
                } else if (operands.size()==1&&operator.getOperation().equalsIgnoreCase("cs"))
                {
                    if (operands.get(0) instanceof COSName)
                    {
                        COSName n=(COSName)operands.get(0);
                        // Selecting DeviceGray overwrites a MONO state with GRAY. A Pattern space
                        // or any other name leaves the state as it was.
                        if (n.getName().equalsIgnoreCase("devicegray"))
                        {
                            col=GRAY;
                        }
                        else if (n.getName().equalsIgnoreCase("devicergb"))
                        {
                            col=COL;
                        }
                        else if (n.getName().equalsIgnoreCase("devicecmyk"))
                        {
                            col=COL;
                        }
                        else if (n.getName().equalsIgnoreCase("pattern"))
                        {
                        }
                    }

                } else if (operator.getOperation().equalsIgnoreCase("scn")||operator.getOperation().equalsIgnoreCase("sc"))
                {
                    // sc or scn with an operand count other than 3 or 4, such as a single grey
                    // value, leaves the state unchanged.
                    if (operands.size()==4)
                    {
                        col=testColor(operands);
                    }
                    else if (operands.size()==3)
                    {
                        col=testColor(operands);
                    }

                }
            } else if (operator.getOperation().equalsIgnoreCase("BI"))
            {
                // Only an operator with no operands reaches here, and an inline image is judged by
                // its bits per component.
                ImageParameters params = operator.getImageParameters();
                if (params !=null)
                {
                    int pd=params.getBitsPerComponent();
                    if (pd>-1)
                    {
                        // For example, 8 bits from MONO gives GRAY, 1 bit from GRAY stays GRAY,
                        // and 2, 4 or 16 bits leave the state unchanged. A missing header or a
                        // negative depth counts as colour.
                        if (col==UNKNOWN||pd>=24) col=COL;
                        else if (col!=GRAY&&pd==1) col=MONO;
                        else if (pd==8) col=GRAY;
                    }
                    else col=COL;
                }
                else col=COL;
            }
        }
        catch(Exception e) { col=UNKNOWN;}
    }

}
