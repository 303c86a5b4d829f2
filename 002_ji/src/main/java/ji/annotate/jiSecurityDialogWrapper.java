package ji.annotate;

public class jiSecurityDialogWrapper {
}
