package com.aspose.cells;

public class Workbook
{
}
