package ji.document.datasource;

public class jiDocumentDataSource {
}
