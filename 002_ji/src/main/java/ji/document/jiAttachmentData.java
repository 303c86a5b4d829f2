package ji.document;

public class jiAttachmentData {
}
