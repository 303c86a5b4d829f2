package ji.wang;

public class jiWangAnnotations {
}
