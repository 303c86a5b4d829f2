package ji.document;

public class jiBurnHelper {
}
