package com.aspose.cells;

public class License
{
}
