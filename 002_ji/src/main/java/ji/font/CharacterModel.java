package ji.font;

public class CharacterModel {
}
