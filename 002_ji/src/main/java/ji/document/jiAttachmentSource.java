package ji.document;

public class jiAttachmentSource {
}
