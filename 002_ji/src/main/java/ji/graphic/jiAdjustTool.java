package ji.graphic;

public class jiAdjustTool {
}
