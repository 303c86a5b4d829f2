package ji.annotate;

public class jiFNSecurityUsers {
}
