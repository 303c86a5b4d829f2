package ji.graphic;

public class jiScrollbar {
}
