package ji.document;

public class jiCacheFileCallbackImpl {
}
