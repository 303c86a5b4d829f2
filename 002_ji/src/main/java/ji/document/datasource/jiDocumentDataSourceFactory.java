package ji.document.datasource;

public class jiDocumentDataSourceFactory {
}
