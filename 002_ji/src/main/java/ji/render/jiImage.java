package ji.render;

public class jiImage {
}
