package ji.document.datasource;

public class jiDefaultDocumentDataSource {
}
