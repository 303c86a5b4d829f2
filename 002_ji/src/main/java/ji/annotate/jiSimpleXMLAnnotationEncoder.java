package ji.annotate;

public class jiSimpleXMLAnnotationEncoder {
}
