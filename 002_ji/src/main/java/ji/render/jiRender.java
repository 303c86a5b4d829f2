package ji.render;

public class jiRender {
}
