package ji.filter.output;

/** Holder for parameters that modify the operation of an <code>jiImageOutputFilter</code>. */
public class jiImageOutputParam {}
